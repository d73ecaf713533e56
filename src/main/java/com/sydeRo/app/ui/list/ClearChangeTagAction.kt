/*
 * Callable that clears the change-tag selection by setting the held state to null; calling it
 * twice changes nothing.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class ClearChangeTagAction(
    private val changeTagItem: MutableState<MistakeWithTag?>,
) : () -> Unit {
    override fun invoke() {
        changeTagItem.value = null
    }
}
