/*
 * Robolectric tests of a cold start. BackendRule is outermost, so the stub backend and any session
 * exist before the compose rule launches MainActivity. With no session the login screen must
 * appear; with one saved for a stub phone, the dashboard must load that parent's children.
 */
package com.teltara.parentapp

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.teltara.parentapp.push.BmlMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    private val backend = BackendRule()
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun startReadiesTheAppAndShowsLoginWithoutSession() {
        compose.waitForText("OTP bhejein")
        assertTrue(FirebaseCrashlytics.getInstance().isCollectionEnabled)
        // At start the periodic config refresh must be enqueued exactly once under its unique name
        // and not cancelled, and the updates notification channel must exist.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("config-refresh-periodic").get()
        assertEquals(1, periodic.size)
        assertTrue(periodic[0].state != WorkInfo.State.CANCELLED)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(BmlMessagingService.CHANNEL_UPDATES))
    }
}

@RunWith(AndroidJUnit4::class)
class AppStartWithSessionTest {
    /**
     * The rule logs in through the stub's OTP calls and saves the resulting token before launch,
     * so the app skips the login screen.
     */
    private val backend = BackendRule(session = "9876543210")
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun startWithSavedSessionOpensTheDashboard() {
        compose.waitForText("Parent Dashboard")
        compose.waitForText("Aarav Sharma")
    }
}
