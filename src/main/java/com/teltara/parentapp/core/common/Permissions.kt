package com.teltara.parentapp.core.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Simple runtime-permission helpers.
 *
 * Strategy per permission:
 *  1. First tap → show a friendly explainer dialog ("why we need this").
 *  2. "Allow" → fire the system permission prompt.
 *  3. If it was denied with "Don't ask again" (shouldShowRequestPermissionRationale
 *     = false after we already asked once) → explain how to enable it in Settings,
 *     with a button that opens the app's settings page.
 */

// SharedPreferences file used to remember we've already asked at least once.
private const val PREFS = "bml_permissions"

private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Context.openAppSettings() {
    // Any failure to start the settings screen is swallowed, so the tap then does nothing.
    runCatching {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Returns a function that triggers the permission flow when invoked. [onResult]
 * reports whether the permission was granted.
 */
@Composable
fun rememberPermissionRequest(
    permission: String,
    title: String,
    rationale: String,
    onResult: (Boolean) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // The launcher callback and dialog lambdas outlive recompositions. Reading through this state
    // makes them call the latest onResult, not the one from the first composition.
    val currentOnResult = rememberUpdatedState(onResult)
    // "explain" → friendly pre-prompt; "settings" → permanently denied, send to Settings.
    var dialog by remember { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        prefs.edit().putBoolean("asked_$permission", true).apply()
        currentOnResult.value(granted)
    }

    // The "settings" path always reports false. A grant made in Settings is seen only on the next
    // invocation.
    when (dialog) {
        "explain" -> AlertDialog(
            onDismissRequest = { dialog = null; currentOnResult.value(false) },
            title = { Text(title) },
            text = { Text(rationale) },
            confirmButton = { TextButton(onClick = { dialog = null; launcher.launch(permission) }) { Text("Allow") } },
            dismissButton = { TextButton(onClick = { dialog = null; currentOnResult.value(false) }) { Text("Not now") } },
        )
        "settings" -> AlertDialog(
            onDismissRequest = { dialog = null; currentOnResult.value(false) },
            title = { Text(title) },
            text = { Text("$rationale\n\nPermission band hai. Settings \u2192 Permissions me ise chalu karein.") },
            confirmButton = {
                TextButton(onClick = { dialog = null; context.openAppSettings(); currentOnResult.value(false) }) {
                    Text("Settings kholo")
                }
            },
            dismissButton = { TextButton(onClick = { dialog = null; currentOnResult.value(false) }) { Text("Abhi nahi") } },
        )
    }

    return {
        // With no Activity in the wrapper chain, the Settings check cannot run and the flow falls
        // back to the explain dialog.
        val activity = context.findActivity()
        when {
            context.hasPermission(permission) -> currentOnResult.value(true)
            // Already asked once AND the system says "don't ask again" → Settings path.
            prefs.getBoolean("asked_$permission", false) &&
                (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) ->
                dialog = "settings"
            else -> dialog = "explain"
        }
    }
}

/**
 * A standalone one-time notification-permission prompt (not tied to any button).
 */
@Composable
fun NotificationPermissionPrompt() {
    // The SDK level is fixed for the process, so this early return never changes the order of
    // remembered state between compositions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    var show by remember {
        mutableStateOf(
            !context.hasPermission(Manifest.permission.POST_NOTIFICATIONS) &&
                !prefs.getBoolean("notif_prompt_done", false),
        )
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Sets the same "asked_" key that rememberPermissionRequest reads, so a later request for
        // notifications can go to the Settings path.
        prefs.edit().putBoolean("asked_${Manifest.permission.POST_NOTIFICATIONS}", true).apply()
    }
    // This effect also runs on first composition, so the done flag is saved even when the dialog
    // never appears (for example, already granted). After that the prompt never returns, even if
    // the permission is later revoked.
    LaunchedEffect(show) {
        if (!show) prefs.edit().putBoolean("notif_prompt_done", true).apply()
    }
    if (show) {
        AlertDialog(
            onDismissRequest = { show = false },
            title = { Text("Notifications allow karein") },
            text = { Text("Seat booking, attendance aur notices par update turant milte rahein.") },
            confirmButton = {
                TextButton(onClick = { show = false; launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("Allow") }
            },
            dismissButton = { TextButton(onClick = { show = false }) { Text("Baad me") } },
        )
    }
}
