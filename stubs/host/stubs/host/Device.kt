// Part of the device stand-in (see AppHost.kt): the network state that Android would report.
// Robolectric's connectivity starts with a network that has no capabilities, which the app reads
// as offline; a real device reports its validated internet network.
package stubs.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

object Device {
    /** Reports the device's network as validated internet ([online]) or as lost. */
    fun network(online: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork ?: ShadowNetwork.newInstance(1)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach {
            if (online) it.onCapabilitiesChanged(network, caps) else it.onLost(network)
        }
    }
}
