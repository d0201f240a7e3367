/*
 * Plain unit tests of AppConfigParser and AppConfig.isEnabled on hand-written JSON, with no
 * Android runtime involved.
 */
package com.teltara.parentapp

import com.teltara.parentapp.core.config.AppConfig
import com.teltara.parentapp.core.config.AppConfigParser
import com.teltara.parentapp.core.config.Flags
import com.teltara.parentapp.core.config.LocalizedText
import com.teltara.parentapp.core.config.Maintenance
import com.teltara.parentapp.core.config.UpdatePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppConfigParserTest {
    @Test
    fun parsesTheWrappedConfigAndSkipsWhatIsMalformed() {
        // The expectations below show how this input is handled. The config object is unwrapped,
        // and a flag written as a string is dropped. A blank en text becomes null while hi is
        // kept, and a text entry that is not an object is dropped. A non-numeric latest version
        // becomes 0, and a null maintenance message stays null.
        val c = AppConfigParser.parse("""{"version": 4, "config": {
            "flags": {"otp_enabled": false, "reviews_enabled": "false"},
            "theme": {"accent": "#1a2B3c"},
            "texts": {"a": {"en": " ", "hi": "नमस्ते"}, "b": "plain"},
            "update": {"latest_version_code": "x", "min_version_code": 5, "apk_url": ""},
            "maintenance": {"enabled": true, "message": null}}}""")
        assertEquals(4, c.version)
        assertEquals(mapOf("otp_enabled" to false), c.flags)
        // A six-digit hex accent is read regardless of letter case, with full alpha added: #1a2B3c
        // gives 0xFF1A2B3C.
        assertEquals(0xFF1A2B3CL, c.accent)
        assertEquals(mapOf("a" to LocalizedText(null, "नमस्ते")), c.texts)
        assertEquals(UpdatePolicy(0, 5, null, null), c.update)
        assertEquals(Maintenance(true, null), c.maintenance)
    }

    @Test
    fun missingSectionsKeepDefaultsAndShortAccentsAreIgnored() {
        // A three-digit accent is rejected and no other section is given, so the result equals a
        // default AppConfig.
        val c = AppConfigParser.parse("""{"theme": {"accent": "#abc"}}""")
        assertEquals(AppConfig(), c)
        assertNull(c.accent)
    }

    @Test
    fun flagsDefaultOnExceptOptIn() {
        // Only GOOGLE_LOGIN and REVIEWS are set. OTP is absent yet still reads as enabled, while
        // an unknown key such as payments_enabled reads as off on an empty config.
        val c = AppConfig(flags = mapOf(Flags.GOOGLE_LOGIN to true, Flags.REVIEWS to false))
        assertTrue(c.isEnabled(Flags.OTP))
        assertTrue(c.isEnabled(Flags.GOOGLE_LOGIN))
        assertFalse(c.isEnabled(Flags.REVIEWS))
        assertFalse(AppConfig().isEnabled("payments_enabled"))
    }
}
