/*
 * Confirms a batch delete: it passes the selected mistakes to the delete callback, hides the
 * confirmation, then leaves multi-select mode.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.sydeRo.app.data.db.entities.MistakeWithTag

class ConfirmBatchDelete(
    private val onBatchDelete: (List<MistakeWithTag>) -> Unit,
    private val mistakes: List<MistakeWithTag>,
    private val selectedItems: SnapshotStateList<Long>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val setMultiSelectMode: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The selected mistakes are resolved here, before exitMultiSelect receives selectedItems,
        // so the deletion sees the selection as it stood at the click.
        onBatchDelete(getSelectedMistakes(mistakes, selectedItems))
        showBatchDeleteConfirm.value = false
        exitMultiSelect(setMultiSelectMode, selectedItems)
    }
}
