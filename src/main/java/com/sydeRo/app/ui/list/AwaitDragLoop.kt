/*
 * Turns pointer movement on the scrollbar into list scrolling. While a pointer is pressed, each
 * event moves the shared thumb position by the vertical movement, keeps it inside the track, maps
 * it to a block index and launches a jump to that item. Release clears isDragging, so the next
 * press starts again from scrollY.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.trackDrag(
    scrollY: Float,
    topPad: Float,
    maxY: Float,
    totalBlocks: Int,
    scope: CoroutineScope,
    isDragging: androidx.compose.runtime.MutableState<Boolean>,
    dragY: androidx.compose.runtime.MutableFloatState,
    listState: LazyListState
) {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        if (change != null) {
            if (change.pressed) {
                // Start the drag from the thumb's current position
                if (!isDragging.value) {
                    isDragging.value = true
                    dragY.floatValue = scrollY
                }
                // Adding only the movement since the last event, not the touch position, stops the
                // thumb from jumping to the finger.
                dragY.floatValue = (dragY.floatValue + change.position.y - change.previousPosition.y)
                    .coerceIn(topPad, maxY)
                // Map the thumb position within the track to a block index
                val progress = (dragY.floatValue - topPad) / (maxY - topPad).coerceAtLeast(1f)
                // With 11 blocks and the thumb halfway down, (10 * 0.5).toInt() targets block 5,
                // and the bottom of the track reaches block 10.
                val targetBlock = ((totalBlocks - 1) * progress).toInt()
                    .coerceIn(0, totalBlocks - 1)
                scope.launch { scrollToBlock(listState, targetBlock) }
                change.consume()
            } else {
                isDragging.value = false
            }
        }
    }
}
