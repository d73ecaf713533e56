/*
 * Shows the backup summary and, on tap, builds a backup zip off the main thread, reports the event
 * and opens the system share sheet for the file. isBackingUp and isRestoring are shared with the
 * restore card, so either running operation disables both buttons. The date range is the string
 * minimum and maximum of the dates, which is calendar order only for zero-padded, year-first
 * strings.
 */
package com.sydeRo.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.export.BackupUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 备份卡片：打包数据库与图片为 zip，并通过 FileProvider 分享。 */
@Composable
internal fun BackupCardContent(
    scope: CoroutineScope,
    isBackingUp: MutableState<Boolean>,
    context: Context,
    allMistakeDates: List<String>,
    activationService: ActivationService,
    allMistakeCount: Int,
    isRestoring: MutableState<Boolean>
) {
    // An empty list gives an empty range, which drops the parenthesised part below. For example,
    // dates ["b", "a", "c"] give "a~c".
    val range = if (allMistakeDates.isEmpty()) "" else "${allMistakeDates.min()}~${allMistakeDates.max()}"
    Column(Modifier.padding(16.dp)) {
        Text("备份数据", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            if (range.isEmpty()) "共 $allMistakeCount 题" else "共 $allMistakeCount 题（$range）",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        if (isBackingUp.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
        Button(
            onClick = {
                isBackingUp.value = true
                scope.launch(Dispatchers.IO) {
                    try {
                        // Runs on Dispatchers.IO. An exception from the backup, the report or the
                        // share intent all land in the catch below and become a toast.
                        val path = BackupUtil(context).backup()
                        // Reported only after the zip exists, using the count and range captured
                        // when the button was composed.
                        activationService.reportEvent("backup", "数量:$allMistakeCount 日期:$range")
                        withContext(Dispatchers.Main) {
                            // The authority is the package name plus ".fileprovider". It must
                            // match the app's declared FileProvider, or getUriForFile throws and
                            // the toast shows the error.
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(path))
                            context.startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "application/zip"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    // Lets the receiving app read the content URI without any
                                    // storage permission of its own.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }, "分享备份文件"))
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "备份失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    } finally {
                        // Runs on every path, success or failure, so the buttons are always
                        // re-enabled.
                        isBackingUp.value = false
                    }
                }
            },
            enabled = !isBackingUp.value && !isRestoring.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (isBackingUp.value) "正在备份…" else "备份并分享") }
    }
}
