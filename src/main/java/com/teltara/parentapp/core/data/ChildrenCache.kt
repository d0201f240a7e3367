package com.teltara.parentapp.core.data

import android.content.Context
import com.teltara.parentapp.core.models.Child
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tiny disk cache for the children list.
 *
 * Call [init] before use. Reads/writes are pure JSON via Gson against a single file.
 */
object ChildrenCache {

    private val gson = Gson()
    /**
     * Keeps the List<Child> element type, which erasure would drop, so Gson builds Child objects.
     */
    private val type: Type = object : TypeToken<List<Child>>() {}.type

    /**
     * Lets IO threads see the file set by init.
     */
    @Volatile
    private var file: File? = null

    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, "children_cache.json")
    }

    /** Read the cached children list, or null if missing/corrupt. Never throws. Runs on IO. */
    suspend fun read(): List<Child>? = withContext(Dispatchers.IO) {
        try {
            // Before init, read returns null; write and clear do nothing.
            val f = file ?: return@withContext null
            if (!f.exists()) return@withContext null
            gson.fromJson<List<Child>>(f.readText(), type)
        } catch (e: Throwable) {
            null
        }
    }

    /** Persist the children list. Never throws; runs on IO. */
    suspend fun write(children: List<Child>): Unit = withContext(Dispatchers.IO) {
        try {
            val f = file ?: return@withContext
            // Write to a temp file first, then move it over the cache file.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(gson.toJson(children))
            // The result is ignored: if the move does not happen, the old cache file stays.
            tmp.renameTo(f)
        } catch (e: Throwable) { /* ignore */ }
    }

    /** Drop the cache. Never throws; runs on IO. */
    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        try { file?.delete() } catch (e: Throwable) { }
    }
}
