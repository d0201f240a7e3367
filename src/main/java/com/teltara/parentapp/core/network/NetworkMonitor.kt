package com.teltara.parentapp.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.compositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Connectivity signal for the whole app.
 */
object NetworkMonitor {

    /**
     * Starts true so observers see online until init reads the real state.
     */
    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    // Track the default network so losing one (e.g. WiFi) doesn't flip offline while
    // another (e.g. cellular) has replaced it.
    private val networks = mutableSetOf<Network>()

    fun init(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val active = cm.activeNetwork
        // No active network or missing capabilities counts as offline.
        _online.value = active?.let { cm.getNetworkCapabilities(it)?.hasInternet() } ?: false

        // A registration failure is swallowed; online then keeps the value read above.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // A new default network replaces the previous one, which gets no onLost.
                override fun onAvailable(network: Network) {
                    synchronized(networks) { networks.retainAll(setOf(network)) }
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Callbacks arrive on a ConnectivityManager thread; the lock guards the set.
                    synchronized(networks) {
                        if (caps.hasInternet()) networks.add(network) else networks.remove(network)
                        _online.value = networks.isNotEmpty()
                    }
                }

                override fun onLost(network: Network) {
                    synchronized(networks) {
                        networks.remove(network)
                        _online.value = networks.isNotEmpty()
                    }
                }
            })
        }
    }

    /**
     * VALIDATED is required too, so captive portals or unverified networks count as offline.
     */
    private fun NetworkCapabilities.hasInternet(): Boolean =
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/** App-wide connectivity flag. */
val LocalOnline = compositionLocalOf { true }

/**
 * Run [action] whenever the network comes back ONLINE (false → true), skipping
 * the initial emission.
 */
fun ViewModel.onReconnect(action: () -> Unit) {
    viewModelScope.launch {
        // drop(1) skips the current value; StateFlow emits only on change, so each true follows a
        // false.
        NetworkMonitor.online.drop(1).filter { it }.collect { action() }
    }
}
