package com.teltara.parentapp.core.config

import android.content.Context
import android.util.Log
import com.teltara.parentapp.BuildConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Persists the fetched config to filesDir/config.json and falls back to the bundled
 * assets/default_config.json; revalidates via If-None-Match.
 *
 * Fetched configs land in [pending] and are published by [applyPending], unless they change
 * the maintenance or force-update state (or the caller asks to apply now). Refreshes are
 * mutex-serialized.
 */
object RemoteConfigRepository {
    const val APP = "parent"
    private const val ASSET = "default_config.json"
    private const val FILE = "config.json"
    private const val TAG = "RemoteConfig"

    internal lateinit var appContext: Context

    private val mutex = Mutex()

    @Volatile private var pending: AppConfig? = null

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val _config = MutableStateFlow(AppConfig())
    val config: StateFlow<AppConfig> = _config.asStateFlow()

    fun init(context: Context) {
        appContext = context.applicationContext
        _config.value = loadLocal()
    }

    private fun loadLocal(): AppConfig {
        val cached = File(appContext.filesDir, FILE)
        if (cached.exists()) {
            // A malformed cache is dropped and the bundled default is used instead.
            runCatching { return AppConfigParser.parse(cached.readText()) }
                .onFailure {
                    Log.w(TAG, "cached config unreadable, using bundled default", it)
                    // Deleting the file stops the same bad cache from being read on every start.
                    cached.delete()
                }
        }
        return runCatching {
            appContext.assets.open(ASSET).bufferedReader().use { AppConfigParser.parse(it.readText()) }
        }.getOrElse {
            Log.w(TAG, "bundled default unreadable", it)
            // With both sources unreadable, the built-in defaults are used.
            AppConfig()
        }
    }

    /** Publishes a config that [refresh] held back. */
    fun applyPending() {
        pending?.let {
            _config.value = it
            pending = null
        }
    }

    /**
     * GET /api/v1/app/config?app=parent&vc=<versionCode>, If-None-Match: "v<version>".
     * Network/parse failures are logged and return false. applyNow=true publishes the
     * fetched config immediately instead of holding it in [pending].
     */
    suspend fun refresh(applyNow: Boolean = false): Boolean = mutex.withLock {
        // Calling before init returns false instead of throwing on the unset lateinit.
        if (!::appContext.isInitialized) return@withLock false
        // A held-back config counts as known, so the same version is not fetched and reported
        // again.
        val known = (pending ?: _config.value).version
        return@withLock try {
            val body = withContext(Dispatchers.IO) {
                val url = "${BuildConfig.API_BASE_URL.trimEnd('/')}/api/v1/app/config?app=$APP&vc=${BuildConfig.VERSION_CODE}"
                val req = Request.Builder()
                    .url(url)
                    .header("If-None-Match", "\"v$known\"")
                    .build()
                http.newCall(req).execute().use { resp ->
                    if (resp.code == 304 || !resp.isSuccessful) return@use null
                    resp.body?.string()
                }
            } ?: return@withLock false
            val parsed = AppConfigParser.parse(body)
            // Same version as known means nothing changed, so the cache is not rewritten.
            if (parsed.version == known) return@withLock false
            withContext(Dispatchers.IO) {
                // Write to a temp file and rename, so an interrupted write leaves the old cache intact.
                val tmp = File(appContext.filesDir, "$FILE.tmp")
                tmp.writeText(body)
                tmp.renameTo(File(appContext.filesDir, FILE))
            }
            val cur = _config.value
            // Compared with the published config: a maintenance toggle or a change in
            // required-update state is published at once, and other changes wait for applyPending.
            val urgent = parsed.maintenance.enabled != cur.maintenance.enabled ||
                isUpdateRequired(parsed) != isUpdateRequired(cur)
            if (applyNow || urgent) {
                _config.value = parsed
                // Clearing pending stops a later applyPending from replacing this config with an
                // older held one.
                pending = null
            } else {
                pending = parsed
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed: ${e::class.java.simpleName}")
            false
        }
    }

    /** True when the config sets a minimum version code above this build's. */
    fun isUpdateRequired(c: AppConfig = _config.value): Boolean =
        c.update.minVersionCode > 0 && BuildConfig.VERSION_CODE < c.update.minVersionCode

    /** True when the config publishes a version code newer than this build's. */
    fun isUpdateAvailable(c: AppConfig = _config.value): Boolean =
        BuildConfig.VERSION_CODE < c.update.latestVersionCode
}
