package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of source, with downstream wrapped by a
 * SearchResultsCollector for keyword.
 */
class KeywordMistakeFlow(
    private val source: Flow<List<MistakeWithTag>>,
    private val keyword: String
) : Flow<List<MistakeWithTag>> {

    override suspend fun collect(collector: FlowCollector<List<MistakeWithTag>>) {
        source.collect(SearchResultsCollector(collector, keyword))
    }
}
