/*
 * Runs the trackDrag loop inside one pointer-event scope and passes it the thumb geometry and drag
 * state. That loop never returns, so this call suspends until pointer input is cancelled.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.dragScroll(
    coroutineScope: CoroutineScope,
    scrollY: Float,
    topPad: Float,
    maxY: Float,
    totalBlocks: Int,
    isDragging: androidx.compose.runtime.MutableState<Boolean>,
    dragY: androidx.compose.runtime.MutableFloatState,
    listState: LazyListState
) {
    awaitPointerEventScope {
        this.trackDrag(scrollY, topPad, maxY, totalBlocks, coroutineScope, isDragging, dragY, listState)
    }
}
