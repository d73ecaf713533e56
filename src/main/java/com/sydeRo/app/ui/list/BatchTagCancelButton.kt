/*
 * Renders the cancel button, which closes the batch dialog without touching the selection.
 */
package com.sydeRo.app.ui.list

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun BatchTagCancelButton(showBatchTagDialog: MutableState<Boolean>) {
    // Keyed on the state object, so recompositions reuse one action until a different state object
    // is passed in.
    val onClick = remember(showBatchTagDialog) { HideBatchTagDialogAction(showBatchTagDialog) }
    TextButton(onClick = onClick) {
        Text("取消", color = SubtleText)
    }
}
