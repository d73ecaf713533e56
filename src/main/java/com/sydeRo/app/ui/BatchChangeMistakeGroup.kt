package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * Moves every item into newGroupId, or out of any group when it is null.
 */
internal class BatchChangeMistakeGroup(
    private val items: List<MistakeWithTag>,
    private val newGroupId: Long?,
    private val model: MainViewModel
) {
    suspend operator fun invoke() {
        for (item in items) {
            model.repository.updateMistake(item.mistake.copy(groupId = newGroupId))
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
