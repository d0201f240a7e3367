package com.teltara.parentapp.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.core.designsystem.ink
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Brand screen. Calls [onFinish] once, after the stored session token has been read, since the
 * caller picks the next route from that token.
 */
@Composable
fun SplashScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    val finish by rememberUpdatedState(onFinish)
    LaunchedEffect(Unit) {
        SessionManager(context).tokenFlow.first()
        // Lets the caller's own collector of the same read catch up, and the brand show.
        delay(600)
        finish()
    }
    Column(
        Modifier.fillMaxSize().background(ink),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("TeltaRa", color = Color.White, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(8.dp))
        Text("Parent", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.titleMedium)
    }
}
