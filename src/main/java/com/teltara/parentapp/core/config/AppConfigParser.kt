/*
 * Turns a JSON string into an AppConfig. Each section is read on its own, so a missing or wrongly
 * typed section falls back to its default without failing the rest. Only invalid JSON makes the
 * parse throw.
 */
package com.teltara.parentapp.core.config

import org.json.JSONObject

object AppConfigParser {
    fun parse(json: String): AppConfig {
        val root = JSONObject(json)
        // Config ya to "config" key ke andar hota hai ya seedha root pe. Dono support.
        val c = root.optJSONObject("config") ?: root
        fun obj(k: String) = c.optJSONObject(k)

        // Values that aren't JSON booleans are dropped, so isEnabled uses its default for those
        // keys.
        val flags = obj("flags")?.let { o ->
            o.keys().asSequence().mapNotNull { k ->
                // Strictly boolean only — {"x": "false"} jaisi string values skip.
                (o.opt(k) as? Boolean)?.let { k to it }
            }.toMap()
        }.orEmpty()

        val texts = obj("texts")?.let { o ->
            o.keys().asSequence().mapNotNull { k ->
                val t = o.optJSONObject(k) ?: return@mapNotNull null
                // Entries that aren't objects are skipped, and a missing or blank en or hi becomes
                // null.
                k to LocalizedText(en = t.str("en"), hi = t.str("hi"))
            }.toMap()
        }.orEmpty()

        val update = obj("update")?.let { u ->
            UpdatePolicy(
                latestVersionCode = u.optInt("latest_version_code", 0),
                minVersionCode = u.optInt("min_version_code", 0),
                apkUrl = u.str("apk_url"),
                message = u.str("message"),
            )
        } ?: UpdatePolicy()

        val m = obj("maintenance")?.let { mm ->
            Maintenance(enabled = mm.optBoolean("enabled", false), message = mm.str("message"))
        } ?: Maintenance()

        // version is read from the outer root even when the rest sits under "config".
        return AppConfig(
            version = root.optInt("version", 0),
            flags = flags,
            accent = obj("theme")?.str("accent")?.let { parseHex(it) },
            texts = texts,
            update = update,
            maintenance = m,
        )
    }

    private fun parseHex(v: String): Long? {
        // For example, "#1A2B3C" gives 0xFF1A2B3C, while "1A2B3C" or "#FFF" give null.
        if (!v.matches(Regex("^#[0-9a-fA-F]{6}$"))) return null
        // 0xFFRRGGBB → opaque ARGB Long.
        return 0xFF000000L or v.substring(1).toLong(16)
    }

    /**
     * Null, missing and blank values all come back as null.
     */
    private fun JSONObject.str(k: String): String? =
        if (isNull(k)) null else optString(k, "").takeIf { it.isNotBlank() }
}
