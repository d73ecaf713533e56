/*
 * Sets the source item to the first mistake whose image path equals the given path; with no match,
 * the previous selection stays unchanged.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class SelectSourceItemByPath(
    private val mistakes: List<MistakeWithTag>,
    private val sourceItem: MutableState<MistakeWithTag?>,
) : (String) -> Unit {
    override fun invoke(currentPath: String) {
        mistakes.firstOrNull { it.mistake.imagePath == currentPath }?.let { sourceItem.value = it }
    }
}
