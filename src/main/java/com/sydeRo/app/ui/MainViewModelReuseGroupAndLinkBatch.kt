package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * 批量选错：组复用 + 增加轮次 + 同步 round。
 *
 * 设计说明：
 * - 先更新组的 updatedAt 与 round
 * - **循环所有错题，同步更新相同的 round**
 */
internal suspend fun MainViewModel.reuseGroupAndLinkBatch(
    group: MistakeGroup,
    items: List<MistakeWithTag>
) {
    // ✅ 计算新的轮次（毫秒单位，5 天 = 432_000_000ms）
    val now = System.currentTimeMillis()
    val threshold = now - 432_000_000L

    // 判断是否需要更新轮次
    val needUpdateRound = group.updatedAt < threshold
    // Round is computed once before the loop, so every item gets the same value even though
    // updatedAt becomes now.
    val newRound = if (needUpdateRound) group.currentRound + 1 else group.currentRound

    // ✅ 复用组时更新 group.round，保持组的轮次与错题同步
    repository.updateGroup(group.copy(updatedAt = now, currentRound = newRound))

    // ✅ 循环更新所有错题的 round（与组同步）
    for (mistakeWithTag in items) {
        val updated = mistakeWithTag.mistake.copy(
            groupId = group.id,
            round = newRound  // 同步组的轮次
        )
        // One update per item; an empty list still refreshes the group's updatedAt and round.
        repository.updateMistake(updated)
    }
}
