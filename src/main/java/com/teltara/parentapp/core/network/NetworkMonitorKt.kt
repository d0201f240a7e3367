@file:JvmName("NetworkMonitorKt")

package com.teltara.parentapp.core.network

import androidx.compose.runtime.compositionLocalOf
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** App-wide connectivity flag. */
val LocalOnline = compositionLocalOf { true }

/**
 * Run [action] whenever the network comes back ONLINE (false → true), skipping
 * the initial emission.
 */
fun androidx.lifecycle.ViewModel.onReconnect(action: () -> Unit) {
    viewModelScope.launch {
        // drop(1) skips the current value; StateFlow emits only on change, so each true follows a
        // false.
        NetworkMonitor.online.drop(1).filter { it }.collect { action() }
    }
}
