/*
 * Suspend callback that ignores its scope and checks the list state once per call, so focus is
 * cleared only if scrolling is under way at that moment.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

/** 列表滚动时清除焦点；空闲不清除 */
private class ClearFocusOnScroll(
    private val listState: LazyListState,
    private val searchFocusManager: FocusManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (listState.isScrollInProgress) { searchFocusManager.clearFocus() }
    }
}
