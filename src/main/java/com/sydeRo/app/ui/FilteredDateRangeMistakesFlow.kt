/*
 * Wraps date-range lists in a cold flow that routes each collection through a new
 * DateRangeTagFilterCollector, so filtering happens per emission.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// ⚠️ Flow 转换方法（冷流，逻辑在 collect 时执行）
fun Flow<List<MistakeWithTag>>.filteredDateRangeMistakes(tagIds: Set<Long>) : Flow<List<MistakeWithTag>> = object : Flow<List<MistakeWithTag>> {

    override suspend fun collect(collector: FlowCollector<List<MistakeWithTag>>) {
        // Each collect creates its own collector.
        this@filteredDateRangeMistakes.collect(DateRangeTagFilterCollector(collector, tagIds))
    }
}
