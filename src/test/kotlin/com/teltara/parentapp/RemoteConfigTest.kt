/*
 * Tests RemoteConfigRepository against BackendStub, which serves config.json with its version as
 * the ETag. A plain refresh caches a newer version in the app's config.json but applies it only on
 * applyPending. Versions 6 and 7, with maintenance on or a minimum version set, apply at once.
 * init reads the cache back, and a broken cache falls back to version 1 and is deleted.
 * RemoteConfigUiTest serves a config before launch and checks that its flag, text and accent reach
 * the screen.
 */
package com.teltara.parentapp

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.config.RemoteConfigRepository
import com.teltara.parentapp.core.designsystem.BmlTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.io.File

/** Sets the stub's config to [json] (its "version" included). */
fun BackendRule.config(json: String) = File(data, "config.json").writeText(json)

@RunWith(AndroidJUnit4::class)
class RemoteConfigTest {
    @get:Rule
    val backend = BackendRule()

    private val cache get() = File(app.filesDir, "config.json")

    private fun refresh() = runBlocking { RemoteConfigRepository.refresh() }

    @Test
    fun newVersionIsCachedAndWaitsForApplyPendingUnlessUrgent() {
        // Version 1 is what the app holds before anything is fetched.
        assertEquals(1, RemoteConfigRepository.config.value.version)
        backend.config("""{"version": 5, "texts": {"common.offline": {"en": "Net nahi hai"}}}""")
        assertTrue(refresh())
        assertTrue(cache.readText().contains("\"version\":5"))
        assertEquals(1, RemoteConfigRepository.config.value.version)
        // The second refresh gets 304: the request carries the held-back version's ETag, so
        // version 5 and not the applied 1 is what BackendStub compares.
        assertFalse("304 for the version held back", refresh())
        RemoteConfigRepository.applyPending()
        assertEquals("Net nahi hai", RemoteConfigRepository.config.value.texts["common.offline"]?.en)

        backend.config("""{"version": 6, "maintenance": {"enabled": true}}""")
        assertTrue(refresh())
        assertTrue(RemoteConfigRepository.config.value.maintenance.enabled)
        backend.config("""{"version": 7, "update": {"min_version_code": 5}}""")
        assertTrue(refresh())
        assertEquals(7, RemoteConfigRepository.config.value.version)

        // Calling init again acts as a fresh start.
        RemoteConfigRepository.init(app)
        assertEquals("the cache is read on the next start", 7, RemoteConfigRepository.config.value.version)
        // With an unparseable cache, init drops to version 1 and deletes the file.
        cache.writeText("{ not json")
        RemoteConfigRepository.init(app)
        assertEquals(1, RemoteConfigRepository.config.value.version)
        assertFalse(cache.exists())
    }

    @Test
    fun failedRefreshKeepsTheConfig() {
        // down() makes the backend unreachable; the failed refresh returns false and version 1
        // stays.
        backend.down()
        assertFalse(refresh())
        assertEquals(1, RemoteConfigRepository.config.value.version)
    }
}

/** Flags, texts and the accent, as the app shows them. */
@RunWith(AndroidJUnit4::class)
class RemoteConfigUiTest {
    private val compose = appRule()

    /**
     * beforeLaunch runs with the BackendRule as receiver, so config() here is the extension above.
     * applyNow makes the config current before the activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BackendRule(beforeLaunch = {
        config("""{"version": 3, "flags": {"otp_enabled": false}, "theme": {"accent": "#123456"},
            "texts": {"common.unavailable": {"en": "Login abhi band hai", "hi": "लॉगिन अभी बंद है"}}}""")
        runBlocking { RemoteConfigRepository.refresh(applyNow = true) }
    })).around(compose)

    @Test
    fun flagOffGatesTheLoginRouteWithTheConfiguredTextAndAccent() {
        compose.waitForText("Login abhi band hai")
        compose.onNodeWithText("OTP bhejein").assertDoesNotExist()
        // Set inside the composition below and read after waitForIdle.
        var primary = Color.Unspecified
        // Renders only BmlTheme, to read the primary colour it derives from the configured accent.
        compose.runOnUiThread { compose.activity.setContent { BmlTheme { primary = MaterialTheme.colorScheme.primary } } }
        compose.waitForIdle()
        // The configured "#123456" becomes 0xFF123456, with full alpha added.
        assertEquals(Color(0xFF123456), primary)
    }
}
