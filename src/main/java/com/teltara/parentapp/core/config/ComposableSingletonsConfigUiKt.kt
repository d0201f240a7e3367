package com.teltara.parentapp.core.config

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Config UI ke buttons/icons ka content; button text override na ho to default dikhta hai. */
object ComposableSingletonsConfigUiKt {
  /**
   * lambda_1 and lambda_3 show the same overridable label.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = { Text(text = text("update.button", "Update karein")) }
  internal val lambda_2: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Band karein") }
  internal val lambda_3: @Composable RowScope.() -> Unit = { Text(text = text("update.button", "Update karein")) }
  /**
   * Fixed label with no config key behind it.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = { Text(text = "Wapas jaayein") }
}
