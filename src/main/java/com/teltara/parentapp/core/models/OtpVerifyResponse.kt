package com.teltara.parentapp.core.models

/** Body of otp/verify: the backend session token. */
data class OtpVerifyResponse(val token: String)
