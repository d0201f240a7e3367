/*
 * Checks the gates that remote config puts in front of the login screen. Maintenance mode shows a
 * screen that only a recheck removes. A required update offers a download only when an apk_url is
 * given. The update banner, once dismissed, stays hidden until latest_version_code rises. serve()
 * changes the backend's config and applies it at once, while a bare backend.config() waits for the
 * app itself to fetch.
 */
package com.teltara.parentapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.config.RemoteConfigRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GatesTest {
    private val backend = BackendRule()
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /** The stub serves [json] and the app fetches it now. */
    private fun serve(json: String) {
        backend.config(json)
        // applyNow makes the new version take effect immediately; RemoteConfigTest shows that a
        // plain refresh only caches it until applyPending.
        runBlocking { RemoteConfigRepository.refresh(applyNow = true) }
    }

    @Test
    fun maintenanceBlocksUntilARecheckFindsItOver() {
        compose.waitForText("OTP bhejein")
        serve("""{"version": 3, "maintenance": {"enabled": true, "message": "Server upgrade, 10 minute"}}""")
        compose.waitForText("Server upgrade, 10 minute")
        compose.onNodeWithText("OTP bhejein").assertDoesNotExist()
        // This change is made only on the backend and nothing fetches it, so only the recheck
        // button can bring the app to version 4.
        backend.config("""{"version": 4, "maintenance": {"enabled": false}}""")
        compose.click("Dobara check karein")
        compose.waitForText("OTP bhejein")
    }

    @Test
    fun requiredUpdateOffersADownloadOnlyWithALink() {
        compose.waitForText("OTP bhejein")
        // The required-update screen appears for min_version_code 5, so the app's own version code
        // is below 5.
        serve("""{"version": 3, "update": {"min_version_code": 5}}""")
        compose.waitForText("Update zaroori hai")
        compose.onNodeWithText("Update download karein").assertDoesNotExist()
        serve("""{"version": 4, "update": {"min_version_code": 5, "apk_url": "https://example.org/app.apk"}}""")
        compose.waitForText("Update download karein")
    }

    @Test
    fun updateBannerStaysDismissedForThatVersionOnly() {
        compose.waitForText("OTP bhejein")
        serve("""{"version": 3, "update": {"latest_version_code": 5}}""")
        compose.waitForText("Naya version aa gaya hai.")
        compose.click("✕")
        compose.waitUntil { compose.onAllNodesWithText("Naya version aa gaya hai.").fetchSemanticsNodes().isEmpty() }
        // Same latest_version_code under a new config version, so the dismissal must survive a
        // config change. waitForIdle lets any recomposition finish before the absence is checked.
        serve("""{"version": 4, "update": {"latest_version_code": 5}, "texts": {}}""")
        compose.waitForIdle()
        compose.onNodeWithText("Naya version aa gaya hai.").assertDoesNotExist()
        // Raising latest_version_code to 6 brings the banner back, so a dismissal holds only for
        // the version it was given for.
        serve("""{"version": 5, "update": {"latest_version_code": 6}}""")
        compose.waitForText("Naya version aa gaya hai.")
    }
}
