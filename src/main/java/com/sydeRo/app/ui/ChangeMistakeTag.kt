/*
 * Sets one mistake's tag to newTagId and saves it through the repository, changing no other field.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class ChangeMistakeTag(
    private val mistakeWithTag: MistakeWithTag,
    private val newTagId: Long,
    private val model: MainViewModel
) {
    suspend operator fun invoke() {
        model.repository.updateMistake(mistakeWithTag.mistake.copy(tagId = newTagId))
    }
}
