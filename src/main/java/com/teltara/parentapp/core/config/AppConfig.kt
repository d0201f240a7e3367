package com.teltara.parentapp.core.config

/**
 * Parsed config model. Saare fields defaults ke saath — ek field missing
 * hone se baaki config nahi toot ta.
 */
data class AppConfig(
    val version: Int = 0,
    val flags: Map<String, Boolean> = emptyMap(),
    /** Accent color ARGB (#RRGGBB → 0xFFRRGGBB). null = koi accent set nahi. */
    val accent: Long? = null,
    val texts: Map<String, LocalizedText> = emptyMap(),
    val update: UpdatePolicy = UpdatePolicy(),
    val maintenance: Maintenance = Maintenance(),
) {
    /** Flag effective value: explicitly set ho to wahi, warna OPT_IN flags off aur baaki on. */
    fun isEnabled(flag: String): Boolean =
        flags[flag] ?: (flag !in Flags.OPT_IN)
}
