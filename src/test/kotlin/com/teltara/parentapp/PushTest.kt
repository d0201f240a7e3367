/*
 * Tests BmlMessagingService. PushTest checks that an FCM token received while signed out is not
 * sent to the backend, is registered against the phone once the parent logs in, and that a later
 * token is registered directly. PushRoutingTest feeds messages built from a Bundle. One from the
 * config_parent topic only queues config-refresh-now work. Any other becomes a notification on the
 * updates channel whose tap opens MainActivity with the push's type and id.
 */
package com.teltara.parentapp

import android.app.NotificationManager
import android.os.Bundle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.teltara.parentapp.push.BmlMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    private val backend = BackendRule()
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun loginRegistersTheDeviceTokenAndANewTokenIsRegisteredWhileSignedIn() {
        val service = Robolectric.setupService(BmlMessagingService::class.java)
        service.onNewToken("fcm-a")
        // A fixed pause, since nothing should happen; the check only shows that no registration
        // arrived in that time.
        Thread.sleep(300)
        assertTrue(backend.stub.devices().isEmpty())
        compose.loginWithOtp("9876543210")
        // BackendStub's devices() maps each token to the phone of the session that registered it.
        compose.waitUntil { backend.stub.devices()["fcm-a"] == "9876543210" }
        service.onNewToken("fcm-b")
        compose.waitUntil { backend.stub.devices()["fcm-b"] == "9876543210" }
    }
}

/** How BmlMessagingService routes what FCM delivers. */
@RunWith(AndroidJUnit4::class)
class PushRoutingTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh service.
     */
    private val service = Robolectric.setupService(BmlMessagingService::class.java)

    /**
     * Builds the message from string extras; the from key carries the sender or topic.
     */
    private fun push(vararg pairs: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }))

    @Test
    fun configTopicPushSchedulesARefreshAndShowsNothing() {
        push("from" to "/topics/config_parent")
        // Exactly one unique-work entry shows the refresh was scheduled once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("config-refresh-now").get().size)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun otherPushShowsANotificationThatOpensTheAppWithItsTypeAndId() {
        push("from" to "1234", "type" to "fee_due", "id" to "42", "title" to "Fee baki", "body" to "Aarav ki fee baki hai")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(BmlMessagingService.CHANNEL_UPDATES, notification.channelId)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals("Fee baki", shadowOf(notification).contentTitle)
        // Robolectric's shadow exposes the intent wrapped by the PendingIntent.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("fee_due", intent.getStringExtra("push_type"))
        assertEquals("42", intent.getStringExtra("push_id"))
        // An ordinary push schedules no config refresh.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("config-refresh-now").get().isEmpty())
    }
}
