/*
 * Forwards every keyword, even an empty one, to the search callback and shows the results page.
 * SearchClearAction undoes both steps.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

/** SearchBar 关键词变化：触发搜索，显示结果页 */
private class SearchQueryChanged(
    private val onSearchKeywordChange: (String) -> Unit,
    private val showSearchResults: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(query: String) { onSearchKeywordChange(query); showSearchResults.value = true }
}
