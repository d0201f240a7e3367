/*
 * Carries one city match: name, state and a place identifier.
 */
package com.teltara.parentapp.core.models

import com.google.gson.annotations.SerializedName

data class CityResult(val name: String, val state: String, @SerializedName("placeId") val placeId: String)
