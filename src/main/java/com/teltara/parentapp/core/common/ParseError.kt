package com.teltara.parentapp.core.common

import org.json.JSONException
import org.json.JSONObject

/**
 * Extract the `message` field from an API error body
 * (`{ "message": "..." }`). Falls back to the raw string when the body
 * isn't JSON with that field.
 */
fun parseApiError(json: String?): String {
    // A null body gets a generic message.
    if (json == null) return "Something went wrong"
    return try {
        JSONObject(json).getString("message")
    } catch (_: JSONException) {
        // A body that is not JSON or has no message is returned verbatim.
        json
    }
}
