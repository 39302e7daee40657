package com.elsalin.ime.testing

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/** Starts one of the stand-in servers under stubs/ on a free 127.0.0.1 port, for the length of a test. */
class StandInServer(script: String, vararg args: String) : AutoCloseable {
    private val process: Process = ProcessBuilder(listOf("python3", File(projectDir, script).path, "--port", "0", *args))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val port: Int = BufferedReader(InputStreamReader(process.inputStream)).readLine()?.trim()?.toIntOrNull()
        ?: error("$script printed no port")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        val projectDir: File = File(System.getProperty("user.dir"))
    }
}
