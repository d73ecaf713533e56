/*
 * Only starts a restore: the button launches the caller's content picker for zip files, and
 * whoever registered restoreLauncher handles the chosen Uri. Both flags come from the caller and
 * are shared with the backup card, so this button stays disabled while either operation runs.
 */
package com.sydeRo.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 恢复卡片：选择备份 zip，由 BackupRestoreScreen 的 launcher 恢复。 */
@Composable
internal fun RestoreCardContent(
    restoreLauncher: ManagedActivityResultLauncher<String, Uri?>,
    isBackingUp: MutableState<Boolean>,
    isRestoring: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp)) {
        Text("恢复数据", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "从备份文件（.zip）恢复，当前数据将被覆盖，恢复后请重启应用。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        // isRestoring is cleared by onRestoreSucceeded or onRestoreFailed, which also removes this
        // bar.
        if (isRestoring.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
        // The launcher's input is this MIME string. Its nullable Uri result, which is null when
        // the user cancels, goes to the caller's callback.
        OutlinedButton(
            onClick = { restoreLauncher.launch("application/zip") },
            enabled = !isBackingUp.value && !isRestoring.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (isRestoring.value) "正在恢复…" else "选择备份文件") }
    }
}
