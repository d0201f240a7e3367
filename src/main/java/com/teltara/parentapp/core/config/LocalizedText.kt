/*
 * English and Hindi strings for one text key; either may be null.
 */
package com.teltara.parentapp.core.config

data class LocalizedText(val en: String?, val hi: String?)
