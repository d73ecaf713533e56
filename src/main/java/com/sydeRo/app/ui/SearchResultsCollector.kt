/*
 * Re-ranks every emitted mistake list by fuzzy matching the trimmed keyword against each item's
 * OCR text, then forwards only the ranked items.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.ocr.FuzzySearch
import kotlinx.coroutines.flow.FlowCollector

/**
 * 搜索结果模糊排序集合器。
 */
class SearchResultsCollector(
    private val collector: FlowCollector<List<MistakeWithTag>>,
    private val keyword: String
) : FlowCollector<List<MistakeWithTag>> {
    override suspend fun emit(value: List<MistakeWithTag>) {
        val ranked = FuzzySearch.searchAndRank(
            keyword.trim(),
            value,
            OcrTextSelector,
            0.7f
        )
        // Keeps just the first component of each ranked result.
        collector.emit(ranked.map { it.first })
    }
}
