/*
 * Checks offline behaviour on the dashboard. The app starts from a cached children list with
 * altered names while the backend is down, and shows an offline banner over that list when the
 * network drops. On reconnection it fetches both a new config and the live children. It ends by
 * sending a new network that appears and is then lost to Robolectric's network callbacks, and
 * expects the banner again.
 */
package com.teltara.parentapp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.data.ChildrenCache
import com.teltara.parentapp.core.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.host.Device
import java.io.File

@RunWith(AndroidJUnit4::class)
class OfflineTest {
    /** The app starts with an older cached list while the backend can't be reached. */
    private val backend = BackendRule(session = "9876543210", beforeLaunch = {
        val fresh = runBlocking { RetrofitClient.api.getChildren("Bearer $token").body()!! }
        runBlocking { ChildrenCache.write(fresh.map { it.copy(studentName = "Purana ${it.id}") }) }
        down()
    })
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun offlineShowsTheBannerOverTheCacheAndReconnectingRefreshesConfigAndChildren() {
        // "Purana 101" can only come from the cache written before launch, since the backend was
        // down at start.
        compose.waitForText("Purana 101")
        Device.network(online = false)
        compose.waitForText("Aap offline hain")
        // The cached list stays visible under the banner.
        compose.onNodeWithText("Purana 101").assertExists()

        // The backend returns and the config changes before going online, so both fetches on
        // reconnection see new data: live names such as Aarav Sharma, and version 9.
        backend.up()
        backend.config("""{"version": 9}""")
        Device.network(online = true)
        compose.waitForText("Aarav Sharma")
        compose.waitUntil { compose.onAllNodesWithText("Aap offline hain", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.waitUntil { File(app.filesDir, "config.json").let { it.exists() && it.readText().contains("\"version\":9") } }

        // The default network moves to another (Wi-Fi to mobile data), which then drops with none
        // to replace it: Android reports the new one available, then lost, and nothing of the old.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A network object with id 2, used only by the callbacks below.
        val mobile = ShadowNetwork.newInstance(2)
        // INTERNET plus VALIDATED describes a network with working internet at the time it is
        // reported.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Calls each registered callback directly, as ConnectivityManager would; no onLost is sent
        // for the earlier network.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(mobile); it.onCapabilitiesChanged(mobile, caps) }
        shadowOf(cm).networkCallbacks.forEach { it.onLost(mobile) }
        // The banner must come back even though the first network was never reported lost.
        compose.waitForText("Aap offline hain")
    }
}
