package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class ClearChangeTagButtonAction(
    private val changeTagItem: MutableState<MistakeWithTag?>,
) : () -> Unit {
    override fun invoke() {
        // Same effect as ClearChangeTagAction; this one is the handler ChangeTagCancelButton uses.
        changeTagItem.value = null
    }
}
