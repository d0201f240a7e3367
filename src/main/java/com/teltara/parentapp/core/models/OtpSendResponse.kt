/*
 * Decoded reply to a send request, read through Gson with snake_case keys mapped by
 * @SerializedName.
 */
package com.teltara.parentapp.core.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null.
 */
data class OtpSendResponse(
    val sent: Boolean? = null,
    val allowed: Boolean? = null,
    val provider: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Int? = null,
    @SerializedName("resend_in")
    val resendIn: Int? = null,
    @SerializedName("dev_code")
    val devCode: String? = null
)
