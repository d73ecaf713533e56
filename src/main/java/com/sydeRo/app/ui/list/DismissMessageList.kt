/*
 * Hides the message list by setting its Compose flag to false when invoked.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissMessageList(
    private val showMessageList: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMessageList.value = false
    }
}
