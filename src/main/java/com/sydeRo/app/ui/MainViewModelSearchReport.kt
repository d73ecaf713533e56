package com.sydeRo.app.ui

import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

// Waits for the first results produced for the given keyword, then reports them.
suspend fun MainViewModel.reportSearch(keyword: String) {
    // Lists emitted while the current keyword still differs are skipped, so an earlier search's
    // count isn't reported.
    val results = searchResults
        .dropWhile { _searchKeyword.value != keyword }
        .first()
    activationService.reportEvent("search", "\u5173\u952e\u8bcd:${keyword.trim()} \u7ed3\u679c:${results.size}")
}
