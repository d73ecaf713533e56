/*
 * Lays out a centred card for the batch source choices and keeps it clear of both the on-screen
 * keyboard and the navigation bar. The bottom inset is worked out on each composition from the
 * window insets and applied as padding on a full-size Box. The Surface inside that Box is then
 * centred in whatever space is left. No state is read or changed in this function itself.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * Floating card holding the batch source choices; every state holder and callback is handed
 * unchanged to BatchSourceContent.
 */
@Composable
fun BatchSourceDialog(
    recentGroups: List<MistakeGroup>,
    inputName: MutableState<String>,
    onReuseSourceAndLinkBatch: (MistakeGroup, List<MistakeWithTag>) -> Unit,
    mistakes: List<MistakeWithTag>,
    selectedItems: SnapshotStateList<Long>,
    showBatchSourceDialog: MutableState<Boolean>,
    setMultiSelectMode: (Boolean) -> Unit,
    onBatchSetSource: (List<MistakeWithTag>, Long?) -> Unit,
    groups: List<MistakeGroup>,
    onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit
) {
    // Keep the bar above whichever is taller: the keyboard or the navigation bar.
    val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The two insets are not summed; the larger one wins. With the keyboard up at 300.dp and a
    // 48.dp navigation bar, the pad is 300.dp. With the keyboard closed, the IME inset is 0.dp and
    // the pad falls back to 48.dp.
    val bottomPad = maxOf(imeBottom, navBottom)
    // The bottom inset is applied first, and the 16.dp side and 24.dp top and bottom padding sit
    // inside it. In the 300.dp example, the card's area ends 324.dp above the Box's own bottom
    // edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = bottomPad)
            .padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card fills the padded width, so it is the available width minus 32.dp. Its height
        // follows its content, and Center alignment places it in the middle of the remaining area.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            BatchSourceContent(
                recentGroups = recentGroups,
                inputName = inputName,
                onReuseSourceAndLinkBatch = onReuseSourceAndLinkBatch,
                mistakes = mistakes,
                selectedItems = selectedItems,
                showBatchSourceDialog = showBatchSourceDialog,
                setMultiSelectMode = setMultiSelectMode,
                onBatchSetSource = onBatchSetSource,
                groups = groups,
                onCreateSourceAndLinkBatch = onCreateSourceAndLinkBatch
            )
        }
    }
}
