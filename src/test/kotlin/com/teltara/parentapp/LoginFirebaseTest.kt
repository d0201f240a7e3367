/*
 * Covers login for numbers listed as firebase_phones in auth.json, for which BackendStub's
 * otp/send answers provider firebase with no dev code. The tests cover a typed code, a code
 * retrieved automatically, and repeated sends that end in a blocked-device message. The backend
 * rule adds 9000000003 and 9000000004 to that list before the app starts.
 */
package com.teltara.parentapp

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginFirebaseTest {
    private val backend = BackendRule { data ->
        data.editJson("auth.json") { it.replace("\"9000000002\"", "\"9000000002\", \"9000000003\", \"9000000004\"") }
    }
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun send(phone: String) {
        compose.waitForText("OTP bhejein")
        compose.type(phone)
        compose.click("OTP bhejein")
    }

    @Test
    fun firebaseCodeSignsInAndTheBackendSessionOpensTheDashboard() {
        send("9000000002")
        compose.waitForText("9000000002 par 6-digit code bheja gaya hai")
        // No code hint appears, since BackendStub sends no dev_code for Firebase numbers.
        compose.onNodeWithText("aapka code hai", substring = true).assertDoesNotExist()
        compose.type("123456")
        compose.click("Verify karein")
        compose.waitForText("Kabir Verma")
    }

    @Test
    fun autoVerificationSignsInWithoutTyping() {
        // Firebase's test settings supply this code for the +91 form of the number, so
        // verification completes without any typing.
        FirebaseAuth.getInstance().firebaseAuthSettings.setAutoRetrievedSmsCodeForPhoneNumber("+919000000003", "654321")
        send("9000000003")
        compose.waitForText("Koi student nahi mila")
    }

    @Test
    fun aFailedVerificationShowsItsMessage() {
        // Three rounds of sending and going back, after which the fourth send must show the
        // verification failure's own message.
        repeat(3) {
            send("9000000004")
            compose.waitForText("OTP darj karein")
            compose.click("Dusra number use karein")
        }
        send("9000000004")
        compose.waitForText("We have blocked all requests from this device")
    }
}
