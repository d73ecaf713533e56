/*
 * Passes the captured group and item to the reuse-and-link callback, then clears the shared
 * source-item state.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class ReuseSourceAndLinkAction(
    private val onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit,
    private val group: MistakeGroup,
    private val item: MistakeWithTag,
    private val sourceItem: MutableState<MistakeWithTag?>,
) : () -> Unit {
    override fun invoke() {
        onReuseSourceAndLink(group, item)
        // If the callback throws, this line is never reached and the source item stays set.
        sourceItem.value = null
    }
}
