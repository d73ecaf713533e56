package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * 选错时：复用组 + 同步 round。
 *
 * 步骤：
 * 1) 计算 newRound（超过 5 天则 +1）
 * 2) 更新组的 updatedAt，复用组时更新 group.round（保持组的 round 与错题同步）
 * 3) 更新错题的 groupId/round
 *
 * 注意：
 * - 轮次计算使用毫秒单位，5 天阈值。
 * - 复用组时必须更新 group.currentRound = newRound
 */
internal suspend fun MainViewModel.reuseGroupAndLink(
    group: MistakeGroup,
    mistakeWithTag: MistakeWithTag
) {
    // ✅ 计算新的轮次（毫秒单位，5 天 = 432_000_000ms）
    val now = System.currentTimeMillis()
    // 432_000_000 ms is 5 × 24 × 3600 × 1000, so a group untouched for over five days starts a new
    // round.
    val threshold = now - 432_000_000L

    // 判断是否需要更新轮次
    val needUpdateRound = group.updatedAt < threshold
    // Example: round 3 last updated six days ago becomes 4; updated two days ago stays 3.
    val newRound = if (needUpdateRound) group.currentRound + 1 else group.currentRound

    // ✅ 复用组时更新 group.round，保持组的轮次与错题同步
    repository.updateGroup(group.copy(updatedAt = now, currentRound = newRound))

    // ✅ 更新错题：关联到组 + 轮次
    val updated = mistakeWithTag.mistake.copy(
        groupId = group.id,
        round = newRound  // 同步组的轮次
    )
    // The group is written first; the mistake gets the same newRound.
    repository.updateMistake(updated)
}
