// Stand-in for Firebase Authentication's phone verification (see FirebaseAuth.kt beside it).
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import java.util.concurrent.TimeUnit

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        internal const val VERIFICATION_PREFIX = "stub-verification:"
        /** Verifications one number gets in this process before requests are refused. */
        private const val QUOTA = 3
        private val requests = mutableMapOf<String, Int>()

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        /** Answers on the main thread, as the real library does. */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val phone = options.phoneNumber
            val callbacks = options.callbacks
            val autoCode = FirebaseAuth.getInstance().firebaseAuthSettings.autoRetrievedCodes[phone]
            // Requests are counted per number in process memory, and every request after the third
            // fails with a too-many-requests error, whereas the real service applies its own
            // limits on its servers.
            val count = synchronized(requests) { (requests[phone] ?: 0).plus(1).also { requests[phone] = it } }
            Handler(Looper.getMainLooper()).post {
                val verificationId = VERIFICATION_PREFIX + phone
                when {
                    !phone.matches(Regex("^\\+[1-9][0-9]{7,14}$")) ->
                        callbacks.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect."))
                    count > QUOTA -> callbacks.onVerificationFailed(FirebaseTooManyRequestsException(
                        "We have blocked all requests from this device due to unusual activity. Try again later."))
                    autoCode != null ->
                        callbacks.onVerificationCompleted(getCredential(verificationId, autoCode))
                    else -> callbacks.onCodeSent(verificationId, ForceResendingToken())
                }
            }
        }
    }
}

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * The timeout and activity are ignored here, whereas the real library uses them during
         * verification.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(phoneNumber, checkNotNull(callbacks) { "callbacks are required" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
