/*
 * Binds a single mistake to the delete callback, so a row can pass a zero-argument action.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class GroupedDeleteMistakeAction(
    private val onDeleteMistake: (MistakeWithTag) -> Unit,
    private val mistakeItem: MistakeWithTag
) : () -> Unit {
    override fun invoke() {
        onDeleteMistake(mistakeItem)
    }
}
