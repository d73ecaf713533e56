/*
 * Deletes the mistake whose image path equals the given path; only the first match is passed on,
 * and with no match nothing happens.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class DeleteByImagePath(
    private val mistakes: List<MistakeWithTag>,
    private val onDeleteMistake: (MistakeWithTag) -> Unit,
) : (String) -> Unit {
    override fun invoke(currentPath: String) {
        mistakes.firstOrNull { it.mistake.imagePath == currentPath }?.let(onDeleteMistake)
    }
}
