/*
 * Moves one mistake into group newGroupId, or out of any group when null, then refreshes the
 * target group's updatedAt.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class ChangeMistakeGroup(
    private val newGroupId: Long?,
    private val model: MainViewModel,
    private val mistakeWithTag: MistakeWithTag
) {
    suspend operator fun invoke() {
        if (newGroupId == null) {
            model.repository.updateMistake(mistakeWithTag.mistake.copy(groupId = null))
        } else {
            val group = model.groups.value.find { it.id == newGroupId }
            // The mistake takes the group's current round; if the group isn't in the loaded list,
            // it starts at round 1.
            val round = group?.currentRound ?: 1
            model.repository.updateMistake(mistakeWithTag.mistake.copy(groupId = newGroupId, round = round))

            group?.let {
                model.repository.updateGroup(
                    it.copy(updatedAt = System.currentTimeMillis())
                )
            }
        }
    }
}
