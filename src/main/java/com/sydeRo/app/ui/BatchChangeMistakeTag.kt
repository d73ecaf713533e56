/*
 * Reassigns every listed mistake to newTagId, saving each through the repository one at a time in
 * list order.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class BatchChangeMistakeTag(
    private val items: List<MistakeWithTag>,
    private val model: MainViewModel,
    private val newTagId: Long
) {
    suspend operator fun invoke() {
        for (item in items) {
            model.repository.updateMistake(item.mistake.copy(tagId = newTagId))
        }
    }
}
