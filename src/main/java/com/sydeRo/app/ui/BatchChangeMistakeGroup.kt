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
        val group = model.groups.value.find { it.id == newGroupId }
        for (item in items) {
            val moved = item.mistake.copy(groupId = newGroupId)
            model.repository.updateMistake(if (newGroupId == null) moved else moved.copy(round = group?.currentRound ?: 1))
        }
        if (newGroupId != null) {
            // Looked up in the cached groups list and bumped once, even for an empty list; an
            // unknown id skips it.
            group?.let {
                model.repository.updateGroup(
                    it.copy(updatedAt = System.currentTimeMillis())
                )
            }
        }
    }
}
