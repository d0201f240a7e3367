package com.teltara.parentapp.core.network

object ApiConfig {
    /**
     * Trimming then appending one slash guarantees the trailing slash Retrofit's baseUrl requires.
     */
    val BASE_URL: String = "https://api.backend.example".trimEnd('/') + "/"
}
