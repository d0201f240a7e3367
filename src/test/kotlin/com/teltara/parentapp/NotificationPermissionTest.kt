/*
 * Tests the notification permission prompt. NotificationPermissionTest starts with a saved session
 * and dismisses the dashboard prompt. It checks that the answer is stored as notif_prompt_done and
 * that coming back to the dashboard opens no dialog. PermissionRequestTest puts
 * rememberPermissionRequest behind a bare button and follows it through its explanation, a denied
 * system request, and a second tap that offers the app's settings page. The callback receives
 * false both times.
 */
package com.teltara.parentapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.isDialog
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.common.rememberPermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationPermissionTest {
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BackendRule(session = "9876543210")).around(compose)

    @Test
    fun dashboardAsksOnceAndRemembersTheAnswer() {
        compose.dismissNotificationPrompt()
        val prefs = app.getSharedPreferences("bml_permissions", Context.MODE_PRIVATE)
        // Waits for the stored flag in bml_permissions, so the later absence of a dialog comes
        // from the saved answer.
        compose.waitUntil { prefs.getBoolean("notif_prompt_done", false) }
        compose.openMenu()
        compose.click("Delete account")
        compose.waitForText("Account delete karein")
        // Leaving for another screen and coming back brings the dashboard up again, which is where
        // a prompt would be shown again.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Aarav Sharma")
        compose.waitForIdle()
        // isDialog matches any dialog node, so no dialog of any kind may be open.
        compose.onNode(isDialog()).assertDoesNotExist()
    }

}

@RunWith(AndroidJUnit4::class)
class PermissionRequestTest {
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BackendRule()).around(compose)

    @Test
    fun requestExplainsThenAsksThenOffersSettingsAfterAPermanentDenial() {
        val results = mutableListOf<Boolean>()
        compose.waitForText("OTP bhejein")
        compose.runOnUiThread {
            // Replaces the app's content with a single button so only the permission request is
            // exercised; this is done after the login screen shows.
            compose.activity.setContent {
                val request = rememberPermissionRequest(Manifest.permission.POST_NOTIFICATIONS, "Notifications", "Fees ki khabar") { results += it }
                Button(onClick = request) { Text("Poochho") }
            }
        }
        compose.click("Poochho")
        compose.waitForText("Fees ki khabar")
        compose.click("Allow")
        compose.waitForIdle()
        // Robolectric records the last requestPermissions call; its request code and permissions
        // are fed back below.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        compose.runOnUiThread {
            // Robolectric shows no system dialog, so delivering a denial by hand is what completes
            // the request.
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitUntil { results == listOf(false) }

        // After the denial, a second tap shows the settings offer rather than the explanation.
        compose.click("Poochho")
        compose.waitForText("Permission band hai")
        compose.click("Settings kholo")
        compose.waitUntil { results == listOf(false, false) }
        // The started intent opens this app's details page; its data URI ends with the package
        // name.
        val settings = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertTrue(settings.data.toString().endsWith(app.packageName))
    }
}
