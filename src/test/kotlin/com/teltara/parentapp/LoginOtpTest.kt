/*
 * Tests login by backend OTP in two ways. LoginOtpTest drives the Compose login screen: a wrong
 * code, then the right one, which opens the dashboard and saves the phone; then the resend
 * countdown and going back to number entry. OtpErrorTextTest calls AuthViewModel directly and
 * checks the error text shown for each refusal. Between steps it restarts the backend with edited
 * auth.json rules.
 */
package com.teltara.parentapp

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.feature.auth.AuthUiState
import com.teltara.parentapp.feature.auth.AuthViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginOtpTest {
    /**
     * With resend_wait_seconds 0 the backend accepts the back-to-back sends that both tests make.
     */
    private val backend = BackendRule { it.editJson("auth.json") { s -> s.replace("\"resend_wait_seconds\": 30", "\"resend_wait_seconds\": 0") } }
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun wrongThenRightCodeSavesTheSessionAndOpensTheDashboard() {
        compose.waitForText("OTP bhejein")
        compose.type("9876543210")
        compose.click("OTP bhejein")
        val code = compose.devCode()
        // Always differs from the real code; 999999 wraps to 000000.
        compose.type(((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        compose.click("Verify karein")
        compose.waitForText("Galat OTP darj kiya")

        compose.loginWithOtp("9876543210")
        compose.waitForText("Aarav Sharma")
        val sessions = SessionManager(app)
        assertEquals("9876543210", runBlocking { sessions.phoneFlow.first() })
    }

    @Test
    fun otpStepResendsToTheSameNumberAfterTheCountdownAndGoesBack() {
        compose.waitForText("OTP bhejein")
        compose.type("9876543210")
        compose.click("OTP bhejein")
        val first = compose.devCode()
        // Right after a send, the resend button shows a countdown and is disabled.
        compose.onNodeWithText("Resend karein (", substring = true).assertIsNotEnabled()
        // Advances the Compose main clock in 61 one-second steps, idling after each so the
        // countdown recomposes; the next line shows this outlasts it.
        repeat(61) { compose.mainClock.advanceTimeBy(1_000); compose.waitForIdle() }
        compose.onNodeWithText("Resend karein").assertIsEnabled().performClick()
        // A new dev code shows the resend reached the backend.
        compose.waitUntil { compose.devCode() != first }
        compose.onNodeWithText("9876543210 par 6-digit code bheja gaya hai").assertExists()
        // The countdown starts again after a resend.
        compose.onNodeWithText("Resend karein (", substring = true).assertIsNotEnabled()

        compose.click("Dusra number use karein")
        compose.waitForText("Mobile number")
    }
}

/** The OTP rules' texts, as the backend stub's answers reach AuthViewModel. */
@RunWith(AndroidJUnit4::class)
class OtpErrorTextTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * Rewrites each given key's "key": digits entry in auth.json; a key that is absent or not
     * followed by digits is left as it was. BackendStub reads auth.json only when it is built, so
     * the edit goes through a restart.
     */
    private fun rules(vararg pairs: Pair<String, Int>) = backend.restart { data ->
        data.editJson("auth.json") { s ->
            pairs.fold(s) { acc, (k, v) -> acc.replace(Regex("\"$k\": \\d+"), "\"$k\": $v") }
        }
    }

    /**
     * Calls sendOtp and returns the first UI state that is no longer Loading.
     */
    private fun AuthViewModel.send(phone: String) = apply { sendOtp(phone) }.uiState.await { it !is AuthUiState.Loading }

    private fun AuthViewModel.verify(phone: String, code: String) =
        apply { verifyOtp(phone, code, "", false) }.uiState.await { it !is AuthUiState.Loading }

    @Test
    fun sendRejectsABadNumberThenWaitsThenLimits() {
        val vm = AuthViewModel()
        // The number starts with 5, while BackendStub's pattern requires a first digit from 6 to 9
        // followed by nine digits.
        assertEquals(AuthUiState.Error("Sahi 10-digit mobile number dalein"), vm.send("5123456789"))
        // With a 30 s wait, the second immediate send is refused with 429 and the wait text.
        rules("resend_wait_seconds" to 30, "daily_limit" to 2)
        vm.send("9876543210")
        assertEquals(AuthUiState.Error("Thodi der baad naya OTP maangein."), vm.send("9876543210"))
        // daily_limit 1 lets at most one send through per day. BackendStub checks the limit before
        // the wait, so the next send gets the limit text.
        rules("resend_wait_seconds" to 0, "daily_limit" to 1)
        vm.send("9876543210")
        assertEquals(AuthUiState.Error("Aaj ka OTP limit khatam. Baad mein try karein."), vm.send("9876543210"))
    }

    @Test
    fun verifyTellsExpiredAndTooManyTries() {
        val vm = AuthViewModel()
        // A TTL of 0 sets expiresAt to the send time. The 5 ms sleep puts the verify strictly
        // later, since BackendStub expires an OTP only when now > expiresAt.
        rules("otp_ttl_seconds" to 0)
        vm.send("9876543210")
        Thread.sleep(5)
        assertEquals(AuthUiState.Error("OTP expire ho gaya. Naya OTP maangein."), vm.verify("9876543210", "000000"))
        rules("otp_ttl_seconds" to 300, "max_tries" to 1)
        // devCode carries BackendStub's dev_code. With max_tries 1, the first wrong code raises
        // wrongTries to 1, which is not below 1, so the OTP is removed and 429 is returned.
        val code = (vm.send("9876543210") as AuthUiState.OtpSent).devCode!!
        // Picks a code certain to differ from the real one.
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(AuthUiState.Error("Bahut zyada galat tries. Naya OTP maangein."), vm.verify("9876543210", wrong))
    }
}
