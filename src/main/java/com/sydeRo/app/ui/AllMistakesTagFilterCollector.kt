/*
 * Filters each emitted mistake list by tag before passing it to the wrapped downstream collector,
 * and an empty tag set forwards lists unchanged.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlinx.coroutines.flow.FlowCollector

// 冷流实现类（内部集合器）
internal class AllMistakesTagFilterCollector(
    private val collector: FlowCollector<List<MistakeWithTag>>,
    private val tagIds: Set<Long>
) : FlowCollector<List<MistakeWithTag>> {

    override suspend fun emit(value: List<MistakeWithTag>) {
        val filtered = if (tagIds.isEmpty()) {
            value
        } else {
            // With tagIds {2, 5}, only items tagged 2 or 5 remain.
            value.filter { it.mistake.tagId in tagIds }
        }

        collector.emit(filtered)
    }
}
