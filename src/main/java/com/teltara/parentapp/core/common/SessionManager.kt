/*
 * Stores the parent's session token and phone in DataStore and exposes each as a flow. Saving or
 * clearing a session also resets the shared children cache and the crash-reporting user.
 */
package com.teltara.parentapp.core.common

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.teltara.parentapp.core.data.ChildrenCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SessionManager(private val context: Context) {
    /**
     * Emits null whenever no token is stored, such as after clearSession.
     */
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[KEY_TOKEN] }
    val phoneFlow: Flow<String?> = context.dataStore.data.map { it[KEY_PHONE] }

    suspend fun saveSession(token: String, phone: String) {
        // A new session must never see the previous account's cached state.
        ChildrenCache.clear()
        CrashReporting.setUser(phone)
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_PHONE] = phone
        }
    }

    suspend fun clearSession() {
        CrashReporting.setUser(null)
        ChildrenCache.clear()
        // Removing both keys makes both flows emit null.
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_PHONE)
        }
    }

    companion object {
        /**
         * Renaming these key strings would orphan sessions already stored.
         */
        internal val KEY_TOKEN = stringPreferencesKey("parent_token")
        internal val KEY_PHONE = stringPreferencesKey("parent_phone")
    }
}
