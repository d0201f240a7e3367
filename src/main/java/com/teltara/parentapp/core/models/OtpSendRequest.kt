/*
 * Wraps the single phone string sent when asking for a code.
 */
package com.teltara.parentapp.core.models

data class OtpSendRequest(
    val phone: String
)
