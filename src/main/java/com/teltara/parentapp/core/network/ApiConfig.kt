/*
 * Exposes the backend base URL, normalized to end in exactly one slash.
 */
package com.teltara.parentapp.core.network

import com.teltara.parentapp.BuildConfig

object ApiConfig {
    /**
     * Retrofit rejects a base URL without a trailing slash, so extra slashes are trimmed first and
     * one is appended.
     */
    val BASE_URL: String = BuildConfig.API_BASE_URL.trimEnd('/') + "/"
}
