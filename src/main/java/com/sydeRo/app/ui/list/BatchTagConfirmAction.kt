/*
 * Applies one chosen tag to the selected mistakes: it hands those mistakes and the tag id to the
 * callback, closes the dialog, then leaves multi-select mode.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag

internal class BatchTagConfirmAction(
    private val onBatchChangeTag: (List<MistakeWithTag>, Long?) -> Unit,
    private val tag: Tag,
    private val mistakes: List<MistakeWithTag>,
    private val selectedItems: SnapshotStateList<Long>,
    private val showBatchTagDialog: MutableState<Boolean>,
    private val setMultiSelectMode: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The selection is read here, before exitMultiSelect receives selectedItems below.
        onBatchChangeTag(getSelectedMistakes(mistakes, selectedItems), tag.id)
        showBatchTagDialog.value = false
        exitMultiSelect(setMultiSelectMode, selectedItems)
    }
}
