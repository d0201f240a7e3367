package com.teltara.parentapp.core.models

import com.google.gson.annotations.SerializedName

/** Request body for DELETE /api/v1/parent/account. */
data class ParentDeleteRequest(
    val confirm: String = "DELETE",
    val code: String? = null,
    @SerializedName("firebase_token") val firebaseToken: String? = null,
)
