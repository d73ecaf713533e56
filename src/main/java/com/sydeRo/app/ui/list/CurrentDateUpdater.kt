/*
 * Suspend callback that finds the display block at the first visible index and writes its first
 * item's date, minus a leading prefix, into the title state.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 同步 currentDate（滚动时更新标题日期显示） */
private class CurrentDateUpdater(
    private val displayBlocks: List<DisplayBlock>,
    private val listState: LazyListState,
    private val currentDate: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val idx = listState.firstVisibleItemIndex
        // An index outside displayBlocks is skipped, and a block with no items or no mistake gives
        // an empty string, so the previous title stays.
        if (idx >= 0 && idx < displayBlocks.size) {
            val date = displayBlocks[idx].items.firstOrNull()?.mistake?.date ?: ""
            if (date.isNotEmpty()) currentDate.value = date.substring(5) // 去掉前 5 个字符（年份部分）
        }
    }
}
