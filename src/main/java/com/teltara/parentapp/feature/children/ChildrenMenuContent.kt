/*
 * Holds composable lambdas for one menu: a white overflow icon and two text labels, with the
 * account-deletion label drawn in the design system's danger color.
 */
package com.teltara.parentapp.feature.children

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.teltara.parentapp.core.designsystem.danger

object ChildrenMenuContent {
    /**
     * The content description gives screen readers a name for the icon.
     */
    internal val menuIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Menu", tint = Color.White) }
    internal val signOutLabel: @Composable () -> Unit = { Text("Sign out") }
    internal val deleteAccountLabel: @Composable () -> Unit = { Text("Account delete karein", color = danger) }
}
