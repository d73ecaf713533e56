package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * Moves every item into newGroupId, taking the group's current round like a single move, or out
 * of any group when it is null.
 */
internal class BatchChangeMistakeGroup(
    private val items: List<MistakeWithTag>,
    private val newGroupId: Long?,
    private val model: MainViewModel
) {
    suspend operator fun invoke() {
        val round = model.groups.value.find { it.id == newGroupId }?.currentRound ?: 1
        for (item in items) {
            val moved = item.mistake.copy(groupId = newGroupId)
            model.repository.updateMistake(if (newGroupId == null) moved else moved.copy(round = round))
        }
        if (newGroupId != null) {
            // Looked up in the cached groups list and bumped once, even for an empty list; an
            // unknown id skips it.
            val group = model.groups.value.find { it.id == newGroupId }
            group?.let {
                model.repository.updateGroup(
                    it.copy(updatedAt = System.currentTimeMillis())
                )
            }
        }
    }
}
