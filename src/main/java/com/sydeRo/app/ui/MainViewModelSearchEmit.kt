/*
 * Forwards keyword search results to a collector; a blank keyword such as "  " emits one empty
 * list without a repository query.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun MainViewModel.emitSearchResults(
    collector: FlowCollector<List<MistakeWithTag>>,
    keyword: String
) {
    // Otherwise KeywordMistakeFlow filters the OCR-text stream on each collect.
    collector.emitAll(
        if (keyword.isBlank()) flowOf(emptyList())
        else KeywordMistakeFlow(repository.getAllWithOcrText(), keyword)
    )
}
