/*
 * Connects a drag gesture on the list to selection handling. detectDragGestures suspends while
 * pointer input is active. It calls a DragProcessedReset when each drag starts and a
 * DragSelectHandler on every drag movement, and both share the same dragProcessedIds list.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectDragSelect(
    dragProcessedIds: SnapshotStateList<Long>,
    cardBounds: SnapshotStateMap<Long, RectF>,
    listRootOffsetX: MutableFloatState,
    listRootOffsetY: MutableFloatState,
    selectedItems: SnapshotStateList<Long>,
    setMultiSelectMode: (Boolean) -> Unit
) {
    detectDragGestures(
        onDragStart = DragProcessedReset(dragProcessedIds),
        onDrag = DragSelectHandler(listRootOffsetX, listRootOffsetY, cardBounds, dragProcessedIds, selectedItems, setMultiSelectMode)
    )
}
