/*
 * Runs phone OTP sign-in, or account deletion when a delete bearer is supplied, and publishes each
 * step as an AuthUiState through a StateFlow. sendOtp checks the number and asks the backend which
 * route to take: a "firebase" provider leaves SMS sending to the screen, which reports back
 * through onFirebaseCodeSent, onFirebaseAutoVerified or onFirebaseError; any other provider means
 * the backend sent the code itself. verifyOtp either posts the typed code to the backend or turns
 * it into a Firebase credential, signs in, and sends the Firebase ID token to the backend.
 * lastPhone is shared state, so sendOtp must succeed before the Firebase callbacks run. Error
 * texts become user messages through substring matching.
 */
package com.teltara.parentapp.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teltara.parentapp.core.common.parseApiError
import com.teltara.parentapp.core.models.OtpSendRequest
import com.teltara.parentapp.core.models.OtpVerifyRequest
import com.teltara.parentapp.core.models.ParentDeleteRequest
import com.teltara.parentapp.core.network.RetrofitClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * When deleteBearer is non-null, every verification path ends in deleteParentAccount instead of
 * verifyOtp; the null default means a normal login.
 */
class AuthViewModel(private val deleteBearer: String? = null) : ViewModel() {

    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val uiState: StateFlow<AuthUiState> = _uiState

    /**
     * Set only by sendOtp after validation and read by the Firebase callbacks; it stays empty if
     * no number has passed validation.
     */
    private var lastPhone = ""

    /**
     * Only the length and first digit are checked: "9876543210" passes, "5876543210" fails on its
     * first digit and an 11-character input fails on length.
     */
    fun sendOtp(phone: String) {
        // validation
        if (phone.length != 10 || phone[0] !in '6'..'9') {
            _uiState.value = AuthUiState.Error("Sahi 10-digit mobile number dalein")
            return
        }
        lastPhone = phone
        // Loading is set before the coroutine starts, so the screen changes at once.
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.sendOtp(OtpSendRequest(phone))
                if (response.isSuccessful) {
                    val body = response.body()!!
                    // Any provider other than "firebase" yields OtpSent with an empty
                    // verificationId, isFirebase false and the backend's devCode.
                    _uiState.value = if (body.provider == "firebase") {
                        // Client-side Firebase SMS
                        AuthUiState.FirebaseApproved(phone)
                    } else {
                        // Backend-sent OTP — show classic OTP screen
                        AuthUiState.OtpSent(phone, "", false, body.devCode)
                    }
                } else {
                    // A missing error body becomes an empty string, which falls through the parser
                    // to parseApiError.
                    val raw = response.errorBody()?.string() ?: ""
                    _uiState.value = AuthUiState.Error(parseOtpSendError(raw))
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(e.message ?: "Network error")
            }
        }
    }

    /**
     * Called after Firebase successfully sends the SMS.
     * Transitions the UI to the OTP input screen.
     */
    fun onFirebaseCodeSent(verificationId: String) {
        // The verificationId kept in state is what the OTP screen passes back to verifyOtp with
        // isFirebase true.
        _uiState.value = AuthUiState.OtpSent(lastPhone, verificationId, true, null)
    }

    /**
     * Android auto-detected the SMS — sign in immediately without user typing.
     */
    fun onFirebaseAutoVerified(credential: PhoneAuthCredential) {
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            signInWithFirebaseCredential(credential)
        }
    }

    fun onFirebaseError(message: String) {
        _uiState.value = AuthUiState.Error(message)
    }

    fun verifyOtp(phone: String, code: String, verificationId: String, isFirebase: Boolean) {
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            if (!isFirebase) {
                // On the backend path the typed code is sent with a null Firebase token.
                callBackendVerify(phone, code, null)
                return@launch
            }
            try {
                // getCredential throws on unusable input; the message goes through the same
                // verify-error mapping.
                val credential = PhoneAuthProvider.getCredential(verificationId, code)
                signInWithFirebaseCredential(credential)
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(parseOtpVerifyError(e.message ?: ""))
            }
        }
    }

    private suspend fun signInWithFirebaseCredential(credential: PhoneAuthCredential) {
        try {
            val authResult = FirebaseAuth.getInstance().signInWithCredential(credential).await()
            // A missing user or token raises an exception, so the catch below reports it as an
            // error.
            val firebaseIdToken = authResult.user
                ?.getIdToken(false)?.await()
                ?.token
                ?: throw Exception("Firebase token nahi mila")
            // The phone comes from lastPhone and the code is empty, so the backend relies on the
            // Firebase token.
            callBackendVerify(lastPhone, "", firebaseIdToken)
        } catch (e: Exception) {
            _uiState.value = AuthUiState.Error(parseOtpVerifyError(e.message ?: ""))
        }
    }

    private suspend fun callBackendVerify(phone: String, code: String, firebaseToken: String?) {
        // With a delete bearer the verification confirms account deletion instead of login
        if (deleteBearer != null) {
            try {
                // ifBlank turns the empty code from the Firebase path into null, so that path
                // sends only the token.
                val response = RetrofitClient.api.deleteParentAccount(
                    deleteBearer,
                    ParentDeleteRequest(code = code.ifBlank { null }, firebaseToken = firebaseToken)
                )
                // Sign-out happens before the response is checked, so it runs whether deletion
                // succeeds or fails.
                FirebaseAuth.getInstance().signOut()
                _uiState.value = if (response.isSuccessful) {
                    // An empty token in Success marks completed deletion rather than a login.
                    AuthUiState.Success("", phone)
                } else {
                    val raw = response.errorBody()?.string() ?: ""
                    AuthUiState.Error(parseOtpVerifyError(raw))
                }
            } catch (e: Exception) {
                // Only this deletion branch gives IOException its own connectivity message.
                _uiState.value = AuthUiState.Error(
                    if (e is IOException) "Internet chahiye \u2014 connection check karein."
                    else e.message ?: "Network error"
                )
            }
            return
        }
        try {
            val response = RetrofitClient.api.verifyOtp(
                OtpVerifyRequest(phone, code, firebaseToken)
            )
            if (response.isSuccessful) {
                val token = response.body()!!.token
                // sign out of Firebase after backend verification
                FirebaseAuth.getInstance().signOut()
                _uiState.value = AuthUiState.Success(token, phone)
            } else {
                val raw = response.errorBody()?.string() ?: ""
                _uiState.value = AuthUiState.Error(parseOtpVerifyError(raw))
            }
        } catch (e: Exception) {
            _uiState.value = AuthUiState.Error(e.message ?: "Network error")
        }
    }

    /**
     * Resets only the state; lastPhone keeps its value.
     */
    fun backToPhone() { _uiState.value = AuthUiState.Idle }

    // ── Error parsers ─────────────────────────────────────────────────────────
    private fun parseOtpSendError(msg: String) = when {
        // The first match wins and matching is case-sensitive, so a message containing both
        // "limit" and "seconds" gets the limit text.
        msg.contains("limit") -> "Aaj ka OTP limit khatam. Baad mein try karein."
        msg.contains("wait") || msg.contains("seconds") -> "Thodi der baad naya OTP maangein."
        else -> parseApiError(msg)
    }

    /**
     * Order decides overlaps: "Too many invalid attempts" matches "invalid" first and shows the
     * wrong-OTP text, not the too-many-tries text.
     */
    private fun parseOtpVerifyError(msg: String) = when {
        msg.contains("expired")                               -> "OTP expire ho gaya. Naya OTP maangein."
        msg.contains("Wrong code") || msg.contains("invalid") -> "Galat OTP darj kiya. Dobara check karein."
        msg.contains("Too many")                              -> "Bahut zyada galat tries. Naya OTP maangein."
        msg.contains("blocked")                               -> "Yeh account block kar diya gaya hai."
        msg.contains("quota")                                 -> "Aaj ka Firebase OTP limit khatam. Kal try karein."
        msg.contains("network")                               -> "Network error. Internet check karein."
        else -> parseApiError(msg)
    }
}
