// Stand-in for Firebase Authentication's phone sign-in, which no registry here serves. Sign-in is
// not rebuilt and no SMS is sent: PhoneAuthProvider reports a code as sent, and signing in with
// that verification gives a user whose ID token names the phone number ("stub-id-token:<phone>"),
// which the backend stub (stubs/backend) accepts as firebase_token for that number.
// Only the members the app calls are here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    /** Settings a run may use, as with the real library's test settings. */
    val firebaseAuthSettings = FirebaseAuthSettings()

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = credential.verificationId.removePrefix(PhoneAuthProvider.VERIFICATION_PREFIX)
        if (phone == credential.verificationId || credential.smsCode.isBlank()) {
            return Tasks.forException(FirebaseException("The verification code is invalid."))
        }
        val user = FirebaseUser(phone)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseAuthSettings internal constructor() {
    internal val autoRetrievedCodes = mutableMapOf<String, String>()

    /** Makes verifyPhoneNumber for [phoneNumber] complete at once, as if the SMS were read. */
    fun setAutoRetrievedSmsCodeForPhoneNumber(phoneNumber: String, smsCode: String) {
        autoRetrievedCodes[phoneNumber] = smsCode
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val phoneNumber: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult("stub-id-token:$phoneNumber"))
}

class GetTokenResult internal constructor(val token: String?)
