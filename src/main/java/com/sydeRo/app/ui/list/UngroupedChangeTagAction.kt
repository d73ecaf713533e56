/*
 * Stores one mistake in changeTagItem when invoked, so a row can pass a zero-argument callback for
 * changing its tag.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class UngroupedChangeTagAction(
    private val mistakeItem: MistakeWithTag,
    private val changeTagItem: MutableState<MistakeWithTag?>
) : () -> Unit {
    override fun invoke() {
        changeTagItem.value = mistakeItem
    }
}
