/*
 * Follows sign-out from the dashboard menu. The device token registered at login is removed from
 * the backend, and both the stored token and auth_token in the bml_parent_token_cache preferences
 * are cleared. The app stays on the login screen.
 */
package com.teltara.parentapp

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.push.BmlMessagingService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class SignOutTest {
    private val backend = BackendRule()
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun signOutClearsTheSessionUnregistersTheDeviceAndStaysOnLogin() {
        // The token arrives before login, so it is registered once a session exists.
        Robolectric.setupService(BmlMessagingService::class.java).onNewToken("fcm-device-1")
        compose.loginWithOtp("9876543210")
        compose.waitUntil { "fcm-device-1" in backend.stub.devices() }

        compose.dismissNotificationPrompt()
        compose.openMenu()
        compose.click("Sign out")
        compose.waitForText("OTP bhejein")
        compose.waitUntil { backend.stub.devices().isEmpty() }
        compose.waitUntil { runBlocking { SessionManager(app).tokenFlow.first() } == null }
        assertNull(app.getSharedPreferences("bml_parent_token_cache", Context.MODE_PRIVATE).getString("auth_token", null))
        // After a half-second pause the login screen must still show, so the app has not moved
        // back to the dashboard.
        Thread.sleep(500)
        compose.waitForText("OTP bhejein")
    }
}
