/*
 * Provides the remote app config to the Compose tree and decides, from that config and the network
 * state, whether the app shows its content or a blocking screen. RemoteConfigGate collects the
 * config and online flows, refreshes when the device is online, and publishes both values through
 * LocalAppConfig and LocalOnline so that text and isFeatureEnabled can read them anywhere below.
 * Maintenance outranks a required update; otherwise the content renders under optional offline and
 * update banners. A dismissed update version code is stored in shared preferences, so the banner
 * stays hidden across restarts until a newer code arrives.
 */
package com.teltara.parentapp.core.config

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teltara.parentapp.core.designsystem.ink
import com.teltara.parentapp.core.network.LocalOnline
import com.teltara.parentapp.core.network.NetworkMonitor
import kotlinx.coroutines.launch
import java.util.Locale

/** Remote app config provided to the composition. */
val LocalAppConfig = compositionLocalOf { AppConfig() }

/** Returns the remote text for [key] in the device language, or [default] (the
 *  hardcoded in-app string) when the config has no entry for it. */
@Composable
fun text(key: String, default: String): String {
    // A missing key returns the hardcoded default at once; a present entry may still lack one or
    // both languages, which the fallback chain below covers.
    val entry = LocalAppConfig.current.texts[key] ?: return default
    // The device locale is read at each composition, and only the language code is compared, so
    // any Hindi region variant counts.
    val isHindi = Locale.getDefault().language == "hi"
    // Each language falls back to the other before the default. For example, an entry with only hi
    // set shows the Hindi text on an English device rather than the in-app string.
    return if (isHindi) entry.hi ?: entry.en ?: default else entry.en ?: entry.hi ?: default
}

/** Feature gate: whether a module is enabled in the remote config. */
@Composable
fun isFeatureEnabled(flag: String): Boolean = LocalAppConfig.current.isEnabled(flag)

/** Open an external link — http(s) only. */
fun openExternal(context: Context, url: String) {
    if (!url.startsWith("https://") && !url.startsWith("http://")) return
    // Failures from startActivity, such as no app able to handle the URL, are swallowed. NEW_TASK
    // is needed because the context passed in need not be an Activity.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

// ---------------------------------------------------------------------------
// App gate: decides overlays from the remote config.
// ---------------------------------------------------------------------------

/**
 * App-wide gate. Overlays come from the remote config:
 * - `maintenance`      → blocking screen.
 * - `update_required`  → blocking screen until the app is upgraded.
 * - `update_available` → dismissible banner.
 * - offline (no network) → slim banner; cached data keeps working.
 */
@Composable
fun RemoteConfigGate(content: @Composable (Modifier) -> Unit) {
    // collectAsState without an initial value reads the flows' current values, so a change to the
    // config or to connectivity recomposes the whole gate.
    val config by RemoteConfigRepository.config.collectAsState()
    val online by NetworkMonitor.online.collectAsState()
    val context = LocalContext.current
    // Refresh config whenever the device is online.
    LaunchedEffect(online) { if (online) RemoteConfigRepository.refresh() }

    // The preferences object is remembered so it is looked up once per composition, not on every
    // recomposition.
    val prefs = remember { context.getSharedPreferences("bml_ui", Context.MODE_PRIVATE) }
    // This holds the latest version code the user dismissed; 0 means nothing has been dismissed
    // yet, so any positive latest code can still show the banner.
    val dismissed = remember { mutableIntStateOf(prefs.getInt("update_dismissed_vc", 0)) }

    CompositionLocalProvider(
        LocalAppConfig provides config,
        LocalOnline provides online,
    ) {
        // Branch order sets priority: maintenance hides even a required update, and under either
        // blocking screen the app content is not composed at all.
        when {
            config.maintenance.enabled -> MaintenanceScreen(config.maintenance)
            RemoteConfigRepository.isUpdateRequired(config) ->
                UpdateRequiredScreen(config.update)
            else -> {
                // The banner shows only while the dismissed code is below the latest. For example,
                // with 41 dismissed and 42 available it shows; after dismissing, 42 < 42 is false,
                // so it stays hidden until 43 is published.
                val showUpdateBanner = RemoteConfigRepository.isUpdateAvailable(config) &&
                    dismissed.intValue < config.update.latestVersionCode
                Column(Modifier.fillMaxSize()) {
                    if (!online) OfflineBanner()
                    if (showUpdateBanner) {
                        UpdateAvailableBanner(config.update) {
                            // The in-memory state hides the banner right away, and the stored
                            // value keeps it hidden after a restart; apply() writes
                            // asynchronously.
                            dismissed.intValue = config.update.latestVersionCode
                            prefs.edit().putInt("update_dismissed_vc",
                                config.update.latestVersionCode).apply()
                        }
                    }
                    // Content occupies the rest of the column.
                    content(
                        Modifier
                            .weight(1f)
                            .then(
                                // Banners already pad for the status bar, so
                                // consume that inset for the content below them.
                                if (showUpdateBanner || !online) {
                                    // With neither banner shown, the content still receives the
                                    // status-bar inset and must pad for it itself.
                                    Modifier.consumeWindowInsets(WindowInsets.statusBars)
                                } else Modifier,
                            ),
                    )
                }
            }
        }
    }
}

@Composable
private fun UpdateAvailableBanner(update: UpdatePolicy, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The background is applied before statusBarsPadding, so the banner colour extends behind the
    // status bar while its text sits below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .statusBarsPadding()
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A message in the update policy wins over the localized default. Its weight pushes the
        // buttons to the trailing edge.
        Text(
            update.message ?: text("update.available_body", "Naya version aa gaya hai."),
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
        // Never offer an empty navigation path: no URL, no button.
        val apkUrl = update.apkUrl
        // Copying apkUrl into a local val lets the null check smart-cast it to String inside the
        // click lambda.
        if (!apkUrl.isNullOrBlank()) {
            TextButton(onClick = { openExternal(context, apkUrl) }) { Text("Update") }
        }
        // The banner keeps no dismiss state of its own; hiding it depends entirely on the caller's
        // callback.
        IconButton(onClick = onDismiss) { Text("✕") }
    }
}

@Composable
private fun BlockingScreen(emoji: String, title: String, body: String, action: @Composable () -> Unit) {
    // This fills the screen on the surface colour and pads inside the system bars, so the centered
    // column never sits under them.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .systemBarsPadding()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(emoji, style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(16.dp))
            Text(title, style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // The action slot may emit nothing, in which case the screen shows only the emoji,
            // title and body.
            action()
        }
    }
}

@Composable
fun UpdateRequiredScreen(update: UpdatePolicy) {
    val context = LocalContext.current
    val title = text("update.required_title", "Update zaroori hai")
    // A policy message overrides the localized body; the title always comes from the text lookup.
    val body = update.message ?:
        text("update.required_body", "Aage badhne ke liye app ka naya version install karein.")
    BlockingScreen("⬆️", title, body) {
        val apkUrl = update.apkUrl
        // Without a URL this screen has no control at all, and since the gate offers no dismissal,
        // the user stays on it until the config changes.
        if (!apkUrl.isNullOrBlank()) {
            Button(onClick = { openExternal(context, apkUrl) }, modifier = Modifier.width(220.dp)) {
                Text(text("update.button", "Update download karein"))
            }
        }
        // Never offer an empty navigation path: no URL, no button.
    }
}

@Composable
fun MaintenanceScreen(maintenance: Maintenance) {
    // Re-check in place: if maintenance has ended the gate drops on its own.
    val scope = rememberCoroutineScope()
    // The checking flag disables the button while a refresh is running, so taps cannot launch
    // overlapping refreshes.
    var checking by remember { mutableStateOf(false) }
    val title = text("maintenance.title", "Thodi der me wapas aayenge")
    BlockingScreen("🛠️", title, maintenance.message ?:
        "App par kaam chal raha hai. Kripya thodi der baad koshish karein.") {
        OutlinedButton(
            onClick = {
                checking = true
                scope.launch {
                    // refresh suspends here. If the new config ends maintenance, the gate
                    // recomposes into the app content, this screen leaves composition and its
                    // scope is cancelled.
                    RemoteConfigRepository.refresh(true)
                    checking = false
                }
            },
            modifier = Modifier.width(220.dp),
            enabled = !checking,
        ) {
            // The label switches while checking so the disabled button does not look unresponsive.
            Text(if (checking) "Check ho raha hai…" else "Dobara check karein")
        }
    }
}

/** Friendly message shown when a disabled feature's route is reached. */
@Composable
fun FeatureUnavailable(onBack: (() -> Unit)? = null) {
    BlockingScreen(
        "🚧",
        text("common.unavailable", "Ye feature abhi uplabdh nahi hai."),
        "Ise jald hi wapas chalu kiya jayega.",
    ) {
        // The back button appears only when a handler is supplied; otherwise the screen offers no
        // way out.
        onBack?.let {
            OutlinedButton(onClick = it, modifier = Modifier.width(220.dp)) { Text("Wapas jaayein") }
        }
    }
}

/** Slim top banner: device offline. Cached view keeps working behind it. */
@Composable
fun OfflineBanner(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so the banner's own sizing, background and insets
    // still apply after it.
    Row(
        modifier
            .fillMaxWidth()
            .background(ink)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            // Polite live region: announced without interrupting the screen reader.
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already states that the
        // device is offline.
        Icon(
            Icons.Default.CloudOff, null, Modifier.padding(end = 8.dp),
            tint = Color.White,
        )
        Text(
            text("common.offline", "Aap offline hain — purana data dikh raha hai"),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
