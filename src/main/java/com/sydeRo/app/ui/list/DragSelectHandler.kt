/*
 * Drag-move callback that adds the list's stored root offset to the pointer position and toggles
 * each card whose stored bounds contain the result, at most once per drag. DragProcessedReset
 * clears the processed ids at drag start, and ListRootOffsetReader keeps the offsets current.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** 拖拽经过：坐标换算 + 命中检测 + toggle */
internal class DragSelectHandler(
    private val listRootOffsetX: MutableFloatState,
    private val listRootOffsetY: MutableFloatState,
    private val cardBounds: SnapshotStateMap<Long, RectF>,
    private val dragProcessedIds: SnapshotStateList<Long>,
    private val selectedItems: SnapshotStateList<Long>,
    private val onMultiSelectModeChange: (Boolean) -> Unit
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the change consumed, so other pointer handlers that check consumption skip this
        // movement.
        change.consume()
        val absX = change.position.x + listRootOffsetX.floatValue
        val absY = change.position.y + listRootOffsetY.floatValue
        for ((id, rect) in cardBounds) {
            // The id is recorded before toggling, so later moves inside the same card cannot flip
            // it back.
            if (rect.contains(absX, absY) && id !in dragProcessedIds) {
                dragProcessedIds.add(id)
                toggleSelect(selectedItems, onMultiSelectModeChange, id)
            }
        }
    }
}
