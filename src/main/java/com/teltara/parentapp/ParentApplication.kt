/*
 * Runs process-wide setup once, before any activity starts. Crash collection is turned off for
 * debug builds. Remote config, the children cache and the network monitor get the application
 * context. A periodic config refresh is scheduled, and the device subscribes to the config push
 * topic.
 */
package com.teltara.parentapp

import android.app.Application
import com.teltara.parentapp.core.common.CrashReporting
import com.teltara.parentapp.core.config.ConfigRefreshWorker
import com.teltara.parentapp.core.config.RemoteConfigRepository
import com.teltara.parentapp.core.data.ChildrenCache
import com.teltara.parentapp.core.network.NetworkMonitor
import com.teltara.parentapp.push.BmlMessagingService
import com.google.firebase.messaging.FirebaseMessaging

class ParentApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporting.init(BuildConfig.DEBUG)
        RemoteConfigRepository.init(this)
        ChildrenCache.init(this)
        NetworkMonitor.init(this)
        ConfigRefreshWorker.schedulePeriodic(this)
        // Subscribe to the config_parent topic for config refresh pushes.
        try {
            // Any failure here is swallowed so startup still finishes, and the periodic refresh
            // scheduled above stays in place.
            FirebaseMessaging.getInstance().subscribeToTopic(BmlMessagingService.CONFIG_TOPIC)
        } catch (_: Throwable) { /* ignored */ }
    }
}
