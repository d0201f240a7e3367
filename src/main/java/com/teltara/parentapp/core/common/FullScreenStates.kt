/*
 * Two full-screen states drawn on the canvas background: a centred spinner while content loads,
 * and an error message with a retry button beneath it. The retry button calls the caller's onRetry
 * directly, so reloading is the caller's job.
 */
package com.teltara.parentapp.core.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teltara.parentapp.core.designsystem.canvas
import com.teltara.parentapp.core.designsystem.ink
import com.teltara.parentapp.core.designsystem.textColor

@Composable
fun FullScreenLoading() {
    // fillMaxSize with Center alignment keeps the ink spinner in the middle of the screen whatever
    // size the parent gives.
    Box(Modifier.fillMaxSize().background(canvas), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ink)
    }
}

@Composable
fun FullScreenError(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(canvas).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centred text keeps a message that wraps onto several lines aligned with the button below
        // it.
        Text(message, color = textColor, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(16.dp))
        // Uses BmlButton's default Primary variant at a fixed 220 dp width; the offline-error test
        // clicks this exact label to retry.
        BmlButton(text = "Dobara koshish karein", onClick = onRetry, modifier = Modifier.width(220.dp))
    }
}
