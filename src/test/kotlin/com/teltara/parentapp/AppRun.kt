package com.teltara.parentapp

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.core.models.OtpSendRequest
import com.teltara.parentapp.core.models.OtpVerifyRequest
import com.teltara.parentapp.core.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import stubs.backend.BackendStub
import stubs.host.Device
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** The day the shipped stub data (stubs/backend/data) is written for. */
private val DATA_DAY = LocalDate.parse("2026-12-16")

val app: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Before the app's activity starts: a fresh backend stub on the port the app is pointed at
 * (pom.xml), with a copy of the shipped data moved to today's dates and changed by [edit]; the
 * device online; a saved session for [session] when given, else none; then [beforeLaunch].
 */
class BackendRule(
    private val session: String? = null,
    private val beforeLaunch: BackendRule.() -> Unit = {},
    private val edit: (File) -> Unit = {},
) : ExternalResource() {
    lateinit var stub: BackendStub
    lateinit var data: File
    var token: String? = null

    override fun before() {
        data = Files.createTempDirectory("stub-data").toFile()
        File("stubs/backend/data").copyRecursively(data)
        val shift = ChronoUnit.DAYS.between(DATA_DAY, LocalDate.now())
        File(data, "children.json").apply {
            writeText(readText().replace(Regex("\\d{4}-\\d{2}-\\d{2}")) { LocalDate.parse(it.value).plusDays(shift).toString() })
        }
        edit(data)
        start()
        Device.network(online = true)
        runBlocking {
            val sessions = SessionManager(app)
            sessions.clearSession()
            if (session != null) sessions.saveSession(login(session).also { token = it }, session)
        }
        beforeLaunch()
    }

    /** Restarts the stub (its state starts afresh) after [edit] has changed its data. */
    fun restart(edit: (File) -> Unit) {
        stub.stop()
        edit(data)
        start()
    }

    fun start() {
        stub = BackendStub(data).also { up(it) }
    }

    /** Takes the stub off the network, keeping its state; [up] brings it back. */
    fun down() = stub.stop()

    fun up(stub: BackendStub = this.stub) {
        stub.start(System.getProperty("stub.port").toInt())
    }

    override fun after() {
        runCatching { stub.stop() }
    }
}

/** A backend session token for [phone], through the backend's own OTP calls. */
suspend fun login(phone: String): String {
    val code = RetrofitClient.api.sendOtp(OtpSendRequest(phone)).body()!!.devCode!!
    return RetrofitClient.api.verifyOtp(OtpVerifyRequest(phone, code)).body()!!.token
}

/** Rewrites a JSON data file of the stub; [change] works on its text. */
fun File.editJson(name: String, change: (String) -> String) = File(this, name).run { writeText(change(readText())) }

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 10_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    fun texts(n: androidx.compose.ui.semantics.SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
    println("Screen texts: " + onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().map(::texts))
    throw e
}

/**
 * The app started as the device starts it (ParentApplication, then MainActivity). Compose's
 * effects run on the test's main thread, as on a device, rather than on whatever thread resumes
 * them.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

/** Runs the main looper until [done] holds for this flow's value, and returns that value. */
fun <T> kotlinx.coroutines.flow.StateFlow<T>.await(done: (T) -> Boolean): T {
    repeat(1000) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done(value)) return value
        Thread.sleep(10)
    }
    throw AssertionError("still $value")
}

fun AndroidComposeTestRule<*, *>.click(text: String) =
    onNodeWithText(text).performClick()

/** Types into the screen's one text field. */
fun AndroidComposeTestRule<*, *>.type(text: String) =
    onNode(hasSetTextAction()).performTextReplacement(text)

/** The code the backend stub sent, as the OTP step shows it. */
fun AndroidComposeTestRule<*, *>.devCode(): String {
    waitForText("aapka code hai")
    return onNodeWithText("aapka code hai", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.takeLast(6)
}

/** Logs in through the login screen with the backend's OTP. */
fun AndroidComposeTestRule<*, *>.loginWithOtp(phone: String) {
    waitForText("OTP bhejein")
    type(phone)
    click("OTP bhejein")
    type(devCode())
    click("Verify karein")
    waitForText("Parent Dashboard")
}

/** Opens the dashboard's menu (the header's dots button, the screen's first clickable). */
fun AndroidComposeTestRule<*, *>.openMenu() {
    waitForText("Parent Dashboard")
    onAllNodes(androidx.compose.ui.test.hasClickAction()).onFirst().performClick()
}

/** Answers the one-time notification prompt that the dashboard shows first. */
fun AndroidComposeTestRule<*, *>.dismissNotificationPrompt() {
    waitForText("Notifications allow karein")
    click("Baad me")
    waitUntil { onAllNodes(androidx.compose.ui.test.isDialog()).fetchSemanticsNodes().isEmpty() }
}
