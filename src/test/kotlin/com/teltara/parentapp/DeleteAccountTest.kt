/*
 * Drives the delete-account screen, opened from the dashboard menu, against the local backend. A
 * wrong OTP leaves the parent's children in place. The right OTP returns to Parent Login with a
 * toast, clears the stored token and leaves no children for that phone. A second test checks that
 * back returns to the dashboard. The RuleChain starts the backend before the compose rule launches
 * the app.
 */
package com.teltara.parentapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.core.network.RetrofitClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DeleteAccountTest {
    /**
     * A resend wait of 0 lets the test ask for a second OTP right after the first, where
     * BackendStub would otherwise answer 429 with a wait message.
     */
    private val backend = BackendRule(session = "9876543210") {
        it.editJson("auth.json") { s -> s.replace("\"resend_wait_seconds\": 30", "\"resend_wait_seconds\": 0") }
    }
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Counts through a fresh API call. BackendStub's childrenOf matches on guardian_phone, which
     * account deletion sets to null, so after deletion the count is 0.
     */
    private fun childrenOf(phone: String) = runBlocking {
        RetrofitClient.api.getChildren("Bearer ${login(phone)}").body()!!.size
    }

    private fun openDeleteAccount() {
        compose.dismissNotificationPrompt()
        compose.openMenu()
        compose.click("Delete account")
        compose.waitForText("Account delete karein")
    }

    @Test
    fun wrongCodeDeletesNothingAndTheRightCodeDeletesTheParent() {
        openDeleteAccount()
        compose.click("OTP bhejein")
        val code = compose.devCode()
        // Adding one modulo 1,000,000 and padding to six digits always gives a code that differs
        // from the real one: 123456 gives 123457, and 999999 wraps to 000000.
        compose.type(((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        compose.click("Verify karein")
        compose.waitForText("Galat OTP darj kiya")
        assertEquals(2, childrenOf("9876543210"))

        compose.click("OTP bhejein")
        compose.type(compose.devCode())
        compose.click("Verify karein")
        compose.waitForText("OTP bhejein")
        compose.waitForText("Parent Login")
        assertEquals("Aapka parent account delete ho gaya.", ShadowToast.getTextOfLatestToast())
        // Polls the token flow because the stored session may be cleared after the screen has
        // already changed.
        compose.waitUntil { runBlocking { SessionManager(app).tokenFlow.first() } == null }
        assertEquals(0, childrenOf("9876543210"))
    }

    @Test
    fun backReturnsToTheDashboard() {
        openDeleteAccount()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Aarav Sharma")
    }
}
