/*
 * Wraps Material's outlined text field in the app's fixed look: full width, one line, 12 dp
 * rounded corners, the same text colour whether focused or not, and an ink border only while
 * focused. The caller holds the text, passing it in as value and receiving each edit through
 * onValueChange.
 */
package com.teltara.parentapp.core.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teltara.parentapp.core.designsystem.ink
import com.teltara.parentapp.core.designsystem.line
import com.teltara.parentapp.core.designsystem.muted
import com.teltara.parentapp.core.designsystem.textColor

/** Single-line, full-width text field with a placeholder. */
@Composable
fun BmlTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // The field keeps no text of its own, so if the caller does not feed the changed string back
    // as value, typing has no visible effect.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = muted) },
        keyboardOptions = keyboardOptions,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedBorderColor = ink,
            unfocusedBorderColor = line,
        ),
    )
}
