/*
 * Sets the shared source-item state to null when invoked as a no-argument callback.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class ClearSourceItemAction(
    private val sourceItem: MutableState<MistakeWithTag?>,
) : () -> Unit {
    override fun invoke() {
        sourceItem.value = null
    }
}
