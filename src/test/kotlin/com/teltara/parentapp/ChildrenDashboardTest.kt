/*
 * Drives the children dashboard against the stub backend, one class per starting state. The states
 * are normal data, a filled cache with the backend down, no cache with the backend down, an
 * expired session, and a parent with no children. Each class chains BackendRule outside appRule,
 * so the backend, session and cache are in place before MainActivity starts. beforeLaunch hooks
 * shape each state.
 */
package com.teltara.parentapp

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.core.data.ChildrenCache
import com.teltara.parentapp.core.network.RetrofitClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class ChildrenDashboardTest {
    private val backend = BackendRule(session = "9876543210")
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun dashboardShowsEachChildsFeeLibraryAndAttendance() {
        compose.waitForText("Aarav Sharma")
        // These values come from the stub data for the first child. BackendRule shifts its dates
        // to today, so the attendance counts hold on any day the tests run.
        listOf("Fee baki hai", "₹800", "12 Station Road, Jaipur", "Subah  (07:00–12:00)", "A-14", "Hall 1",
            "01412345678", "6 din haazir").forEach { compose.onNodeWithText(it).assertExists() }
        // Switching to the second child must show the trial and unassigned states and hide the
        // Room row entirely.
        compose.click("Diya")
        compose.waitForText("Free trial chal raha hai")
        listOf("Pata", "Assign nahi hua", "2 din haazir").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Room").assertDoesNotExist()
    }

    /** A device language with its own digits (Marathi) still lays out the last 14 days by date. */
    @Test
    @Config(qualifiers = "+mr")
    fun attendanceGridKeepsItsDaysOnADeviceWithNativeDigits() {
        compose.waitForText("Aarav Sharma")
        // Locale.ROOT formats today's day with Latin digits, so this passes only if the grid
        // prints Latin digits under Marathi as well.
        compose.onNodeWithText(String.format(Locale.ROOT, "%02d", LocalDate.now().dayOfMonth)).assertExists()
    }
}

/** The dashboard's other states, each from how the app finds the backend and its cache at launch. */
@RunWith(AndroidJUnit4::class)
class ChildrenCachedTest {
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BackendRule(session = "9876543210", beforeLaunch = {
        runBlocking { ChildrenCache.write(RetrofitClient.api.getChildren("Bearer $token").body()!!) }
        down()
    })).around(compose)

    @Test
    fun cachedListShowsAndStaysWhenTheNetworkFails() {
        compose.waitForText("Aarav Sharma")
        // Gives the failing refresh time to finish, so the checks below would catch a late switch
        // to the error state.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText("Aarav Sharma").assertExists()
        compose.onNodeWithText("Internet chahiye", substring = true).assertDoesNotExist()
    }
}

@RunWith(AndroidJUnit4::class)
class ChildrenOfflineErrorTest {
    /**
     * With the backend down and nothing cached, the first load has to fail.
     */
    private val backend = BackendRule(session = "9876543210", beforeLaunch = { down() })
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun failureWithNothingCachedShowsTheErrorAndRetryLoads() {
        compose.waitForText("Internet chahiye — connection check karke dobara try karein.")
        // The stub comes back before the retry click, so the retry's load can succeed.
        backend.up()
        compose.click("Dobara koshish karein")
        compose.waitForText("Aarav Sharma")
    }
}

@RunWith(AndroidJUnit4::class)
class ChildrenSessionExpiredTest {
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BackendRule(session = "9876543210", beforeLaunch = {
        runBlocking { ChildrenCache.write(RetrofitClient.api.getChildren("Bearer $token").body()!!) }
        restart {}
    })).around(compose)

    @Test
    fun expiredSessionClearsCacheAndSessionAndReturnsToLogin() {
        compose.waitForText("OTP bhejein")
        // Waits until the stored session token is gone, then checks that the cache was cleared
        // too.
        compose.waitUntil { runBlocking { SessionManager(app).tokenFlow.first() } == null }
        assertNull(runBlocking { ChildrenCache.read() })
    }
}

@RunWith(AndroidJUnit4::class)
class ChildrenEmptyTest {
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BackendRule(session = "9123456780")).around(compose)

    @Test
    fun noChildrenShowsTheEmptyState() {
        compose.waitForText("Koi student nahi mila")
    }
}
