/*
 * Checks SessionManager's saveSession and clearSession. Both results read back through tokenFlow
 * and phoneFlow, and both empty the children cache. Saving sets Crashlytics' user id to a SHA-256
 * hex digest of the prefixed phone, and clearing sets it to an empty string.
 */
package com.teltara.parentapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.core.data.ChildrenCache
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.security.MessageDigest

@RunWith(AndroidJUnit4::class)
class SessionTest {
    private val sessions = SessionManager(app)
    /**
     * Pairs the current token and phone into one value.
     */
    private fun session() = runBlocking { sessions.tokenFlow.combine(sessions.phoneFlow) { t, p -> t to p }.first() }

    @Test
    fun saveAndClearSetTheCrashUserAndTouchBothKeysAndTheCache() = runBlocking {
        // An empty list is written first, so a null read later shows the cache was cleared rather
        // than never written.
        ChildrenCache.write(emptyList())
        sessions.saveSession("token-1", "9876543210")
        // Lowercase hex of SHA-256 over "bml-parent:" plus the phone, two characters per byte, 64
        // in all.
        val hash = MessageDigest.getInstance("SHA-256").digest("bml-parent:9876543210".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(hash, FirebaseCrashlytics.getInstance().userIdentifier)
        assertEquals("token-1" to "9876543210", session())
        assertNull("a new session starts without the last one's children", ChildrenCache.read())

        ChildrenCache.write(emptyList())
        sessions.clearSession()
        assertEquals("", FirebaseCrashlytics.getInstance().userIdentifier)
        assertEquals(null to null, session())
        assertNull(ChildrenCache.read())
    }
}
