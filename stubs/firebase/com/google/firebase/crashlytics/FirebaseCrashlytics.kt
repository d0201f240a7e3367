// Stand-in for Firebase Crashlytics, which no registry here serves. It sends nothing: it keeps
// what the app sets, with only the members the app calls, so a run can read them.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    /** The last value given to [setUserId]; null until the app sets one. */
    @Volatile var userIdentifier: String? = null
        private set

    @Volatile var isCollectionEnabled: Boolean = true
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCollectionEnabled = enabled
    }

    fun setUserId(identifier: String) {
        userIdentifier = identifier
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
