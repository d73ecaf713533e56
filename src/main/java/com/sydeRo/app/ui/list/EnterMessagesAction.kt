/*
 * Launches a coroutine that waits for the unread snapshot and stores it, then calls
 * onEnterMessages and shows the message list, so the page opens with the snapshot already set.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 进入"消息"重点清单：记录未读快照后切换到消息页 */
private class EnterMessagesAction(
    private val unreadSnapshot: MutableState<Set<String>>,
    private val showMessageList: MutableState<Boolean>,
    private val onUnreadSnapshot: suspend () -> Set<String>,
    private val onEnterMessages: () -> Unit,
    private val coroutineScope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            unreadSnapshot.value = onUnreadSnapshot()
            onEnterMessages(); showMessageList.value = true
        }
    }
}
