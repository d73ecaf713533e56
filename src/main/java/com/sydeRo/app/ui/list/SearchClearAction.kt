/*
 * Clear action that sends an empty keyword to the search callback and then hides the results page,
 * undoing SearchQueryChanged.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

/** SearchBar 清除/关闭：清空关键词，退出结果页 */
private class SearchClearAction(
    private val onSearchKeywordChange: (String) -> Unit,
    private val showSearchResults: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { onSearchKeywordChange(""); showSearchResults.value = false }
}
