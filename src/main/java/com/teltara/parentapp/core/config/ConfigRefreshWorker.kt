/*
 * Runs RemoteConfigRepository.refresh whenever WorkManager starts this worker. It is scheduled two
 * ways: as a unique periodic job every six hours, or as a unique one-off job. Both kinds need a
 * connected network.
 */
package com.teltara.parentapp.core.config

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class ConfigRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        RemoteConfigRepository.refresh()
        // Success is reported once refresh returns, so WorkManager does not retry this run.
        return Result.success()
    }

    companion object {
        /**
         * Enqueueing under these unique names keeps at most one periodic job and one pending
         * one-off job.
         */
        private const val PERIODIC = "config-refresh-periodic"
        private const val NOW = "config-refresh-now"

        private val online = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Har 6 ghante background me; network chahiye hi. */
        fun schedulePeriodic(context: Context) {
            // runCatching stops a WorkManager error, such as an uninitialised instance, from
            // crashing the caller.
            runCatching {
                // KEEP leaves an already scheduled job alone, so calling this on every launch
                // doesn't restart the six-hour timer.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    PERIODIC,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(ConfigRefreshWorker::class.java, 6, TimeUnit.HOURS)
                        .setConstraints(online)
                        .build(),
                )
            }
        }

        /** Jaldi ek baar refresh; pehle se pending request replace hoti hai. */
        fun refreshSoon(context: Context) {
            runCatching {
                // REPLACE cancels a pending request of the same name, so quick repeated calls end
                // in one refresh.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    NOW,
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(ConfigRefreshWorker::class.java)
                        .setConstraints(online)
                        .build(),
                )
            }
        }
    }
}
