/*
 * Decides whether the current process is the local AI one by resolving its name and checking it
 * for the ":local_ai" suffix. resolveProcessName tries Application.getProcessName on API 28 and
 * later, then the first argument in /proc/self/cmdline, then the context's package name.
 * readSelfCmdline and parseCmdlineBytes handle the file step and turn any read failure into null.
 */
package com.elsalin.ime.localai

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

/** Process identification using hidden-API-free strategies only. */
object ProcessUtil {

    const val LOCAL_AI_PROCESS_SUFFIX = ":local_ai"
    private const val PROC_SELF_CMDLINE = "/proc/self/cmdline"

    fun isLocalAiProcess(context: Context? = null): Boolean {
        val processName = resolveProcessName(context)
        return isLocalAiProcessName(processName)
    }

    fun isLocalAiProcessName(processName: String?): Boolean {
        // Null or whitespace-only names become empty here, so an unresolved name counts as not
        // being the local AI process.
        val normalized = processName?.trim().orEmpty()
        if (normalized.isEmpty()) return false
        return normalized == LOCAL_AI_PROCESS_SUFFIX ||
            normalized.endsWith(LOCAL_AI_PROCESS_SUFFIX)
    }

    fun resolveProcessName(context: Context? = null): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val fromApi = runCatching { Application.getProcessName() }.getOrNull()
            if (!fromApi.isNullOrBlank()) return fromApi.trim()
        }
        readSelfCmdline()?.takeIf { it.isNotBlank() }?.let { return it }
        // With no context and both earlier sources empty, this returns null, and isLocalAiProcess
        // then reports false.
        return context?.packageName
    }

    fun readSelfCmdline(
        cmdlineFile: File = File(PROC_SELF_CMDLINE),
    ): String? {
        return runCatching {
            if (!cmdlineFile.isFile) return null
            parseCmdlineBytes(cmdlineFile.readBytes())
        }.getOrNull()
    }

    /** Returns the first NUL-terminated argument (the process name), trimmed, or null if empty. */
    fun parseCmdlineBytes(rawBytes: ByteArray): String? {
        if (rawBytes.isEmpty()) return null
        val firstNul = rawBytes.indexOf(0)
        val end = if (firstNul >= 0) firstNul else rawBytes.size
        // A leading NUL gives end 0, so an empty first argument yields null rather than an empty
        // string.
        if (end <= 0) return null
        return String(rawBytes, 0, end, Charsets.UTF_8).trim().takeIf { it.isNotEmpty() }
    }
}
