/*
 * Compose screen with a backup card and a restore card for mistake data. The restore path runs
 * from the system file picker to restoreBackup on an IO coroutine, with isRestoring raised before
 * the work and cleared in a finally block. Both flags, isBackingUp and isRestoring, live in
 * remembered state at this level and are passed to both cards. The mistake count and dates go only
 * to the backup card.
 */
package com.sydeRo.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sydeRo.app.activation.ActivationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The count defaults to 0 and the dates to an empty list, so callers can omit them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupRestoreScreen(onBack: () -> Unit, allMistakeCount: Int = 0, allMistakeDates: List<String> = emptyList()) {
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, which also cancels a restore
    // still in progress.
    val scope = rememberCoroutineScope()
    // This screen never sets this flag itself. BackupCardContent receives the state object and can
    // change it.
    val isBackingUp = remember { mutableStateOf(false) }
    val isRestoring = remember { mutableStateOf(false) }
    // The remember call has no keys, so one ActivationService is built each time the screen enters
    // composition and is reused across recompositions.
    val activationService = remember { ActivationService(context) }

    // GetContent opens the system content picker. The callback gets a null URI when the user
    // cancels, and in that case nothing changes.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The flag is set before the coroutine launches, so the cards see it in the next frame,
        // before the IO work starts.
        isRestoring.value = true
        // Reading the chosen URI is blocking I/O, so the work moves off the main thread.
        scope.launch(Dispatchers.IO) {
            try {
                restoreBackup(context, uri, activationService, isRestoring)
            } finally {
                isRestoring.value = false
            }
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxSize(),
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title is left empty, so the bar shows only the back icon.
                TopAppBar(
                    title = { },
                    modifier = Modifier.statusBarsPadding(),
                    navigationIcon = { BackNavigationIcon(onBack) }
                )
                // Children sit 16dp apart inside 20dp of padding.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // 备份
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        BackupCardContent(
                            scope = scope,
                            isBackingUp = isBackingUp,
                            context = context,
                            allMistakeDates = allMistakeDates,
                            activationService = activationService,
                            allMistakeCount = allMistakeCount,
                            isRestoring = isRestoring
                        )
                    }

                    // 恢复
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        RestoreCardContent(
                            restoreLauncher = restoreLauncher,
                            isBackingUp = isBackingUp,
                            isRestoring = isRestoring
                        )
                    }

                    // With spacedBy, the gap between the restore card and the note is 16 + 8 + 16
                    // = 40dp.
                    Spacer(Modifier.height(8.dp))
                    // The note says the backup holds all mistake data and images, for moving to a
                    // new device or guarding against loss.
                    Text(
                        "备份文件包含所有错题数据和图片，可用于迁移到新设备或防止数据丢失。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
