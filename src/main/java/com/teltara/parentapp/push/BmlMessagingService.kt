/*
 * Handles FCM callbacks and keeps the backend's device-token registration in step with the
 * parent's session. Each new FCM token is saved to the bml_push prefs and registered at once when
 * an auth token is cached. registerCurrentToken and unregisterToken do the same at sign-in and
 * sign-out, on one shared IO scope. A push from the config topic only schedules a config refresh.
 * Any other push becomes a notification on the updates channel, which createChannels has to create
 * beforehand.
 */
package com.teltara.parentapp.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.teltara.parentapp.MainActivity
import com.teltara.parentapp.R
import com.teltara.parentapp.core.config.ConfigRefreshWorker
import com.teltara.parentapp.core.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * FCM entry point. The device token is registered with the backend while a parent is signed in
 * (the auth token AppNavigation caches in prefs); a push on the config topic refreshes the remote
 * config; any other push becomes a notification that opens MainActivity with push_type / push_id.
 */
class BmlMessagingService : FirebaseMessagingService() {

    /**
     * The token is saved before anything else so that registerCurrentToken and unregisterToken can
     * use it later, even when no parent is signed in now.
     */
    override fun onNewToken(token: String) {
        saveToken(this, token)
        // With no cached auth token there is no signed-in parent, so the token is only kept
        // locally.
        val authToken = authToken(this) ?: return
        scope.launch { register(token, authToken) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Config-topic pushes never show a notification; they only ask ConfigRefreshWorker to
        // fetch the config.
        if (message.from == "/topics/$CONFIG_TOPIC") {
            ConfigRefreshWorker.refreshSoon(this)
            return
        }
        val type = message.data["type"]
        val id = message.data["id"]
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("push_type", type)
            .putExtra("push_id", id)
        // The request code doubles as the notification id. Without a message id it falls back to
        // the type/id string, so two such pushes for the same type and id share one slot: the
        // second replaces the first notification and, through FLAG_UPDATE_CURRENT, its intent
        // extras.
        val requestCode = (message.messageId ?: "$type/$id").hashCode()
        val contentIntent = PendingIntent.getActivity(
            this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A notification payload's title and body take precedence over data fields of the same
        // names; if both are missing, the notification has no title or text.
        val notification = NotificationCompat.Builder(this, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.notification?.title ?: message.data["title"])
            .setContentText(message.notification?.body ?: message.data["body"])
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // If the NotificationManager lookup gives null, the push is dropped without a
        // notification.
        getSystemService(NotificationManager::class.java)?.notify(requestCode, notification)
    }

    companion object {
        const val CONFIG_TOPIC = "config_parent"
        const val CHANNEL_UPDATES = "bml_updates"
        private const val PREFS = "bml_push"
        private const val KEY_FCM_TOKEN = "fcm_token"

        /**
         * SupervisorJob keeps one failed launch from cancelling the others. The scope lives in the
         * companion and is never cancelled here, so its work can outlast the service instance.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun createChannels(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_UPDATES, "Fees aur attendance", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }

        /** Registers this device's FCM token with the backend for the signed-in parent. */
        fun registerCurrentToken(context: Context, authToken: String) {
            val app = context.applicationContext
            scope.launch {
                // FirebaseMessaging is unavailable without a Firebase setup; the token that
                // onNewToken last saved is used then.
                val token = runCatching { FirebaseMessaging.getInstance().token.await() }
                    .onSuccess { saveToken(app, it) }
                    .getOrNull() ?: savedToken(app) ?: return@launch
                register(token, authToken)
            }
        }

        /** Removes this device's token at the backend (sign-out), then drops it at FCM. */
        fun unregisterToken(context: Context) {
            // The token is read before the launch, so the backend delete uses the token saved at
            // the moment of sign-out.
            val token = savedToken(context.applicationContext)
            scope.launch {
                // Each step is wrapped on its own, so a failed backend delete still lets the FCM
                // token be deleted.
                token?.let { runCatching { RetrofitClient.api.deleteDeviceToken(it) } }
                runCatching { FirebaseMessaging.getInstance().deleteToken() }
            }
        }

        private suspend fun register(token: String, authToken: String) {
            // Failures are swallowed and nothing retries, so a missed registration waits for the
            // next onNewToken or registerCurrentToken.
            runCatching { RetrofitClient.api.registerDeviceToken("Bearer $authToken", DeviceTokenRequest(token)) }
        }

        /**
         * A missing key gives null, which onNewToken reads as no signed-in parent.
         */
        private fun authToken(context: Context): String? =
            context.getSharedPreferences("bml_parent_token_cache", Context.MODE_PRIVATE).getString("auth_token", null)

        private fun saveToken(context: Context, token: String) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply()

        private fun savedToken(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FCM_TOKEN, null)
    }
}
