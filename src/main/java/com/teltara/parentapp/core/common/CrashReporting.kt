package com.teltara.parentapp.core.common

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.security.MessageDigest

/**
 * Crashlytics wrapper:
 *  - collection is disabled in debug builds
 *  - the user identifier is a SHA-256 of the raw user id
 */
object CrashReporting {
    fun init(debug: Boolean) {
        try {
            // Debug builds never send crash reports.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!debug)
        } catch (_: Throwable) {
            // Crashlytics unavailable; ignore.
        }
    }

    fun setUser(rawId: String?) {
        try {
            // A null id sets an empty user id.
            FirebaseCrashlytics.getInstance().setUserId(rawId?.hash() ?: "")
        } catch (_: Throwable) { /* see init() comment */ }
    }

    private fun String.hash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Namespaced with a fixed prefix, returned as lowercase hex.
        val data = ("bml-parent:" + this).toByteArray(Charsets.UTF_8)
        // A 32-byte SHA-256 digest becomes 64 lowercase hex characters; "%02x" keeps leading
        // zeros.
        return digest.digest(data).joinToString("") { "%02x".format(it) }
    }
}
