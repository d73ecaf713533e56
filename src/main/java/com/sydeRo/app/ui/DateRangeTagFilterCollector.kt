/*
 * Narrows each upstream date-range mistake list to items whose tagId is in tagIds, then emits the
 * result downstream.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlinx.coroutines.flow.FlowCollector

// 冷流实现类（内部集合器）
internal class DateRangeTagFilterCollector(
    private val collector: FlowCollector<List<MistakeWithTag>>,
    private val tagIds: Set<Long>
) : FlowCollector<List<MistakeWithTag>> {

    override suspend fun emit(value: List<MistakeWithTag>) {
        // An empty set means no tag filtering.
        val filtered = if (tagIds.isEmpty()) {
            value
        } else {
            value.filter { it.mistake.tagId in tagIds }
        }

        collector.emit(filtered)
    }
}
