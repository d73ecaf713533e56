/*
 * Writes a text report for an uncaught exception and hands the exception on to whichever default
 * handler existed before, and offers helpers to locate, read and delete that report. Each crash
 * replaces the previous file, so only the latest report is kept.
 */
package com.sydeRo.app.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Uncaught exception handler that writes crash details to a file in internal storage
 * before passing the exception on to the previous default handler.
 */
class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {

    /**
     * Captured once, when this object is constructed; if no default handler exists then, nothing
     * is forwarded after the report is written.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val sb = StringBuilder()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sb.appendLine("===== 崩溃信息 =====")
            sb.appendLine("时间: ${sdf.format(Date())}")
            sb.appendLine("线程: ${thread.name} (id=${thread.id})")
            sb.appendLine("异常类型: ${throwable.javaClass.name}")
            sb.appendLine("异常信息: ${throwable.message}")
            sb.appendLine()
            sb.appendLine("===== 堆栈 =====")
            sb.appendLine(throwable.stackTraceToString())
            var cause = throwable.cause
            var depth = 0
            // Walks the cause chain but stops at five levels, so a chain seven causes deep gets
            // sections 1 to 5 only.
            while (cause != null && depth < 5) {
                sb.appendLine()
                sb.appendLine("----- Caused by (${depth + 1}) -----")
                sb.appendLine("异常类型: ${cause.javaClass.name}")
                sb.appendLine("异常信息: ${cause.message}")
                sb.appendLine(cause.stackTraceToString())
                cause = cause.cause
                depth++
            }

            val file = getCrashFile(context)
            // Passing false truncates any existing file instead of appending to it.
            FileOutputStream(file, false).use {
                it.write(sb.toString().toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            // Crash handler must never crash
        }

        // Runs even when building or writing the report failed, so the previous handler still sees
        // every exception.
        defaultHandler?.uncaughtException(thread, throwable)
    }

    companion object {
        private const val CRASH_FILE = "crash_log.txt"

        fun getCrashFile(context: Context): File =
            File(context.filesDir, CRASH_FILE)

        fun readCrash(context: Context): String? {
            return try {
                val file = getCrashFile(context)
                // Returns null both when no crash was recorded and when reading throws.
                if (file.exists()) file.readText() else null
            } catch (e: Exception) {
                null
            }
        }

        fun clearCrash(context: Context) {
            try {
                // The boolean from delete is ignored, so a missing file is treated the same as a
                // successful removal.
                getCrashFile(context).delete()
            } catch (e: Exception) {}
        }
    }
}
