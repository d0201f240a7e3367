/*
 * Checks that ConfigRefreshWorker.refreshSoon queues unique work named config-refresh-now. A
 * second call while the device is offline replaces the waiting request, leaving one ENQUEUED
 * entry. Once online, the worker fetches the served config and writes it to config.json in the
 * app's files directory. states() and await() poll WorkManager under Robolectric, idling the main
 * looper between checks.
 */
package com.teltara.parentapp

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.teltara.parentapp.core.config.ConfigRefreshWorker
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.host.Device
import java.io.File

@RunWith(AndroidJUnit4::class)
class ConfigRefreshWorkerTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * Sorting by state ordinal makes the list independent of the order WorkManager returns the
     * entries in, so it can be compared with a fixed list.
     */
    private fun states() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("config-refresh-now").get()
        .sortedBy { it.state.ordinal }.map { it.state }

    private fun await(done: () -> Boolean) {
        // Polls at most 500 times, 20 ms apart (about 10 s). Each round idles the main looper so
        // posted work runs; if time runs out, the error shows the last states.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("not done: ${states()}")
    }

    @Test
    fun refreshSoonRunsTheWorkerWhenOnlineAndReplacesAPendingRequest() {
        Device.network(online = false)
        ConfigRefreshWorker.refreshSoon(app)
        // The id is taken before the second call so the first request can be checked as gone
        // afterward.
        val first = WorkManager.getInstance(app).getWorkInfosForUniqueWork("config-refresh-now").get().single().id
        ConfigRefreshWorker.refreshSoon(app)
        await { states() == listOf(WorkInfo.State.ENQUEUED) }
        assertNull("the pending request is replaced", WorkManager.getInstance(app).getWorkInfoById(first).get())

        // The config changes before the network returns, so the refresh that runs then must write
        // version 8.
        backend.config("""{"version": 8}""")
        Device.network(online = true)
        await { WorkInfo.State.SUCCEEDED in states() }
        await { File(app.filesDir, "config.json").readText().contains("\"version\":8") }
    }
}
