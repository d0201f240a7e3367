package com.teltara.parentapp.feature.children

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can build or read it.
 */
private data class FeeInfo(val bg: Color, val icon: ImageVector, val label: String, val labelColor: Color)
