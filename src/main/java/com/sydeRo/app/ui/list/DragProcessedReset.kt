/*
 * Drag-start callback that empties the shared processed-id list, so each new drag may toggle every
 * card once again.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

// ── 卡片级拖拽选中：pointerInput 手势回调 ──

/** 拖拽开始：重置已处理集合 */
internal class DragProcessedReset(
    private val dragProcessedIds: SnapshotStateList<Long>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { dragProcessedIds.clear() }
}
