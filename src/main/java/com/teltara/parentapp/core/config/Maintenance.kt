/*
 * Maintenance state: an on/off flag plus an optional message, defaulting to off with no message.
 */
package com.teltara.parentapp.core.config

/**
 * A change in enabled makes a config refresh publish immediately instead of waiting in pending.
 */
data class Maintenance(val enabled: Boolean = false, val message: String? = null)
