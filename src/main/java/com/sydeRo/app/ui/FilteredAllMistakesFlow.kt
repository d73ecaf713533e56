/*
 * Builds a cold Flow, so nothing runs until collect. Each collection subscribes to the upstream
 * flow through a fresh AllMistakesTagFilterCollector, so every upstream list arrives already
 * filtered by tagIds.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// ══════════════════════════════════════════════════════════════════════════════
// 冷流（Flow）相关函数
// ══════════════════════════════════════════════════════════════════════════════

/**
 * 对错题列表按多标签筛选（冷流版本）
 * ✅ 逻辑仅在 collect 时执行
 * 
 * @param tagIds 选中的标签ID集合，为空表示不进行标签筛选
 * @return 过滤后的错题列表的 Flow
 */
fun Flow<List<MistakeWithTag>>.filteredAllMistakes(tagIds: Set<Long>) : Flow<List<MistakeWithTag>> = object : Flow<List<MistakeWithTag>> {

    override suspend fun collect(collector: FlowCollector<List<MistakeWithTag>>) {
        // The upstream runs in the caller's coroutine.
        this@filteredAllMistakes.collect(AllMistakesTagFilterCollector(collector, tagIds))
    }
}
