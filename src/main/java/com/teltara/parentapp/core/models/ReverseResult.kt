/*
 * City and state pair returned by the reverse-geocode endpoint for a coordinate.
 */
package com.teltara.parentapp.core.models

data class ReverseResult(
    val city: String,
    val state: String
)
