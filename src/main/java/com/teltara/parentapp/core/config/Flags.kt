package com.teltara.parentapp.core.config

/**
 * Config flag keys. Absent key ka matlab `true`, sirf OPT_IN flags
 * absent hone pe off (`false`) rehte hain.
 */
object Flags {
    /** Absent ⇒ true: */
    const val OTP = "otp_enabled"
    /**
     * Listed in OPT_IN, so it is off when absent.
     */
    const val GOOGLE_LOGIN = "google_login_enabled"
    /**
     * Not in OPT_IN, so it is on when absent.
     */
    const val REVIEWS = "reviews_enabled"

    /** OPT_IN (absent ⇒ false). */
    val OPT_IN = setOf(
        GOOGLE_LOGIN,
        "payments_enabled",
        "geofence_attendance_enabled",
        "ai_review_summary_enabled",
    )
}
