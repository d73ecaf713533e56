/*
 * Composable that shows MessageListScreen with three inputs: the notifications, a back callback
 * that clears showMessageList, and the current set held in unreadSnapshot.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.notification.MessageListScreen

@Composable
internal fun MessageListSection(
    notifications: List<Notification>,
    showMessageList: MutableState<Boolean>,
    unreadSnapshot: MutableState<Set<String>>
) {
    // The callback is remembered against the state object, so each recomposition reuses the same
    // instance until a different MutableState is passed in.
    val onBack = remember(showMessageList) { DismissMessageListFromScreen(showMessageList) }
    MessageListScreen(notifications, onBack, unreadSnapshot.value)
}
