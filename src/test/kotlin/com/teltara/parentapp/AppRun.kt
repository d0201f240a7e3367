package com.teltara.parentapp

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import stubs.backend.BackendStub
import stubs.host.Device
import java.io.File
import java.nio.file.Files

/**
 * Starts a fresh backend stub, on the port the app is pointed at (pom.xml), before the app starts.
 * [edit] may change a copy of the stub's data files first.
 */
class BackendRule(private val edit: (File) -> Unit = {}) : ExternalResource() {
    lateinit var stub: BackendStub
    lateinit var data: File

    override fun before() {
        data = Files.createTempDirectory("stub-data").toFile()
        File("stubs/backend/data").copyRecursively(data)
        edit(data)
        stub = BackendStub(data).also { it.start(System.getProperty("stub.port").toInt()) }
        Device.network(online = true)
    }

    override fun after() = stub.stop()
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
