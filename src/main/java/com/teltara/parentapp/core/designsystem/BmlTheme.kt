/*
 * Defines the brand colours and wraps the app in a Material theme whose accent can come from the
 * remote config. BmlTheme collects the config flow and provides it through LocalAppConfig. The
 * accent and accentSoft getters read that local, so they pick up the config only inside BmlTheme's
 * content.
 */
package com.teltara.parentapp.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.teltara.parentapp.core.config.LocalAppConfig
import com.teltara.parentapp.core.config.RemoteConfigRepository

// Brand palette. Each *Soft colour is a light fill of the same hue, for backgrounds behind text
// in the full colour.
val ink = Color(0xFF1F3A5F)
val canvas = Color(0xFFF4F6F9)
val surfaceColor = Color.White
val textColor = Color(0xFF1B1F24)
val muted = Color(0xFF5F6B7A)
val line = Color(0xFFD9DEE5)
val danger = Color(0xFFC62828)
val dangerSoft = Color(0xFFFDECEA)
val success = Color(0xFF2E7D32)
val successSoft = Color(0xFFE8F5E9)
private val brandAccent = Color(0xFFE07A1F)

/** The remote config's theme accent when it sets one, else the brand accent. */
val accent: Color
    /**
     * The config's accent is a Long ARGB value; the parser test expects 0xFF1A2B3C from "#1a2B3c".
     * Color(it) turns it into a colour, and a null accent falls back to brandAccent.
     */
    @Composable get() = LocalAppConfig.current.accent?.let { Color(it) } ?: brandAccent

val accentSoft: Color
    /**
     * A pale tint of whatever accent is current, 85% of the way to white, so it follows a config
     * accent too.
     */
    @Composable get() = lerp(accent, Color.White, 0.85f)

@Composable
fun BmlTheme(content: @Composable () -> Unit) {
    // collectAsState recomposes the theme each time the config flow emits, so a new accent
    // recolours the app without a restart.
    val config by RemoteConfigRepository.config.collectAsState()
    // The provider has to wrap MaterialTheme, because accent and accentSoft in the colour scheme
    // below read LocalAppConfig at this point.
    CompositionLocalProvider(LocalAppConfig provides config) {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = accent,
                onPrimary = Color.White,
                secondaryContainer = accentSoft,
                onSecondaryContainer = ink,
                background = canvas,
                surface = surfaceColor,
                onSurface = textColor,
                onSurfaceVariant = muted,
                error = danger,
            ),
            content = content,
        )
    }
}
