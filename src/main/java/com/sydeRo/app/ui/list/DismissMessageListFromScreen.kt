/*
 * Writes false to the message list flag; MessageListSection hands it to MessageListScreen as the
 * onBack callback.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissMessageListFromScreen(
    private val showMessageList: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMessageList.value = false
    }
}
