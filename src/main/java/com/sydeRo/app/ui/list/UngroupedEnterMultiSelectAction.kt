/*
 * Zero-argument action that enables multi-select mode and adds one mistake id to the shared
 * selection.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class UngroupedEnterMultiSelectAction(
    private val setMultiSelectMode: (Boolean) -> Unit,
    private val selectedItems: SnapshotStateList<Long>,
    private val mistakeId: Long
) : () -> Unit {
    override fun invoke() {
        setMultiSelectMode(true)
        // The contains check stops a second copy of an already selected id from being added.
        if (!selectedItems.contains(mistakeId)) selectedItems.add(mistakeId)
    }
}
