/*
 * Models the auth flow's states as a closed set: idle, loading, code sent, approved, signed in
 * with a token, or failed with a message.
 */
package com.teltara.parentapp.feature.auth

sealed class AuthUiState {
    data object Idle : AuthUiState()
    data object Loading : AuthUiState()
    /**
     * devCode is nullable, so consumers of OtpSent must handle it being absent.
     */
    data class OtpSent(
        val phone: String,
        val verificationId: String,
        val isFirebase: Boolean,
        val devCode: String?
    ) : AuthUiState()
    data class FirebaseApproved(val phone: String) : AuthUiState()
    data class Success(val token: String, val phone: String) : AuthUiState()
    data class Error(val message: String) : AuthUiState()
}
