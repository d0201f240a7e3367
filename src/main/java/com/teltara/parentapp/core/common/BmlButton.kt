/*
 * Draws the app's button in four looks, chosen by a when over the variant. Primary and Accent
 * share a filled Material button and differ only in container colour. Outlined adds a border that
 * follows the enabled flag, and Ghost is a plain text button. Every branch reuses one label, one
 * 48 dp height modifier and one disabled content colour, so all variants keep the same height,
 * text weight and greyed-out text.
 */
package com.teltara.parentapp.core.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teltara.parentapp.core.designsystem.accent
import com.teltara.parentapp.core.designsystem.ink
import com.teltara.parentapp.core.designsystem.line
import com.teltara.parentapp.core.designsystem.muted
import com.teltara.parentapp.core.designsystem.textColor

/** App button, drawn per [variant]; a disabled button is greyed out in every variant. */
@Composable
fun BmlButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    variant: BmlButtonVariant = BmlButtonVariant.Primary,
) {
    // Built once and called inside each branch, so the text and its semi-bold weight are identical
    // in all four variants.
    val label: @Composable () -> Unit = { Text(text, fontWeight = FontWeight.SemiBold) }
    val sized = modifier.height(48.dp)
    // Muted at 60% alpha, shared by every variant as the text colour of a disabled button.
    val disabledContent = muted.copy(alpha = 0.6f)
    when (variant) {
        // One filled button serves two variants: the if below picks ink for Primary and the
        // possibly config-driven accent for Accent, while both use the same disabled colours.
        BmlButtonVariant.Primary, BmlButtonVariant.Accent -> Button(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (variant == BmlButtonVariant.Primary) ink else accent,
                contentColor = Color.White,
                disabledContainerColor = line,
                disabledContentColor = disabledContent,
            ),
        ) { label() }
        // The border is passed directly rather than through the button colours, so its colour is
        // chosen here from enabled: ink when enabled, line when not.
        BmlButtonVariant.Outlined -> OutlinedButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            border = BorderStroke(1.dp, if (enabled) ink else line),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = textColor, disabledContentColor = disabledContent),
        ) { label() }
        BmlButtonVariant.Ghost -> TextButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = ink, disabledContentColor = disabledContent),
        ) { label() }
    }
}
