/*
 * Wraps AppNavHost in a composable lambda that passes the caller's Modifier through.
 */
package com.teltara.parentapp.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object AppContent {
    internal val navHost: @Composable (Modifier) -> Unit = { modifier ->
        AppNavHost(modifier)
    }
}
