/*
 * Shows a dialog that changes the subject tag of every selected mistake in one step. Each tag
 * becomes an option whose click action is a BatchTagConfirmAction bound to that tag. The dialog
 * has no confirm button, so picking an option is itself the confirmation. The cancel button and a
 * dismiss only clear the shared flag.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag

/**
 * The batch tag dialog: tapping a subject gives it to the selected mistakes at once.
 */
@Composable
internal fun BatchTagDialog(
    mistakes: List<MistakeWithTag>,
    selectedItems: SnapshotStateList<Long>,
    tags: List<Tag>,
    showBatchTagDialog: MutableState<Boolean>,
    setMultiSelectMode: (Boolean) -> Unit,
    onBatchChangeTag: (List<MistakeWithTag>, Long?) -> Unit,
) {
    AlertDialog(
        onDismissRequest = hideBatchTagDialog@{ showBatchTagDialog.value = false },
        title = { Text("批量更换科目") },
        text = {
            Column {
                // Counts the listed mistakes whose id is in selectedItems, so selected ids missing
                // from the list are left out; for example, 3 selected ids with 2 present shows 2.
                Text("修改 ${mistakes.filter { selectedItems.contains(it.mistake.id) }.size} 条错题的科目", modifier = Modifier.padding(bottom = 12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A new action object is built for each tag on every recomposition of this
                    // block.
                    tags.forEach { tag ->
                        batchTagOption(tag, BatchTagConfirmAction(onBatchChangeTag, tag, mistakes, selectedItems, showBatchTagDialog, setMultiSelectMode))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            BatchTagCancelButton(showBatchTagDialog)
        },
    )
}
