/*
 * Pairs the phone with a code, defaulting to empty, and an optional firebase_token.
 */
package com.teltara.parentapp.core.models

import com.google.gson.annotations.SerializedName

data class OtpVerifyRequest(
    val phone      : String,
    val code       : String  = "",
    @SerializedName("firebase_token") val firebaseToken: String? = null
)
