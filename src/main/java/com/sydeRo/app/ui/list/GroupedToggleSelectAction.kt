package com.sydeRo.app.ui.list

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Binds mistakeId and the shared selection state into a zero-argument toggle callback.
 */
internal class GroupedToggleSelectAction(
    private val mistakeId: Long,
    private val selectedItems: SnapshotStateList<Long>,
    private val setMultiSelectMode: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleSelect(selectedItems, setMultiSelectMode, mistakeId)
    }
}
