/*
 * Forwards mistake lists to a collector, querying by date range only when both bounds are
 * non-empty, otherwise all mistakes, then filtering by tag ids.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun MainViewModel.emitFilteredMistakes(
    collector: FlowCollector<List<MistakeWithTag>>,
    filter: Triple<String, String, Set<Long>?>
) {
    val (start, end, tagIds) = filter
    // If only one of start or end is set, the range is ignored; a null tag set is passed on as
    // empty.
    collector.emitAll(
        if (start.isNotEmpty() && end.isNotEmpty())
            repository.getMistakesByDateRange(start, end).filteredDateRangeMistakes(tagIds ?: emptySet())
        else repository.getAllMistakes().filteredAllMistakes(tagIds ?: emptySet())
    )
}
