/*
 * Jumps without animation to item targetBlock at offset zero, since block indices equal item
 * indices.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToBlock(listState: LazyListState, targetBlock: Int) {
    listState.scrollToItem(targetBlock, 0)
}
