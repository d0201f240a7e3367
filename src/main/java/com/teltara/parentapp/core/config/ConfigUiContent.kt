package com.teltara.parentapp.core.config

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Config UI ke buttons/icons ka content; button text override na ho to default dikhta hai. */
object ConfigUiContent {
  /**
   * bannerUpdateLabel and requiredUpdateLabel show the same overridable label.
   */
  internal val bannerUpdateLabel: @Composable RowScope.() -> Unit = { Text(text = text("update.button", "Update karein")) }
  internal val bannerCloseIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Band karein") }
  internal val requiredUpdateLabel: @Composable RowScope.() -> Unit = { Text(text = text("update.button", "Update karein")) }
  /**
   * Fixed label with no config key behind it.
   */
  internal val backLabel: @Composable RowScope.() -> Unit = { Text(text = "Wapas jaayein") }
}
