package com.sydeRo.app.ui.list

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.notification.MessageListScreen

/**
 * Message list content whose dismiss callback is remembered, so recomposition reuses one instance.
 */
internal class MessageListContent(
    private val notifications: List<Notification>,
    private val showMessageList: MutableState<Boolean>,
    private val unreadSnapshot: MutableState<Set<String>>
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int
    ) {
        sourceInformation(p1, "C1771@91674L176:MistakeListScreen.kt#45szcw")
        // When the changed flags show no new inputs and the composer allows skipping, the whole
        // body is skipped.
        if (p2 and 0xB == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-762005862, p2, -1, "com.sydeRo.app.ui.list.MistakeListScreen.<anonymous>.<anonymous> (MistakeListScreen.kt:1771)")
            }
            // Remembered dismiss callback, recreated when the state holder changes
            p1.startReplaceableGroup(810844854)
            // A different state holder invalidates the cached callback, so it never writes to a
            // stale state.
            val invalid = p1.changed(this.showMessageList)
            var remembered = p1.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = DismissMessageListAgain(this.showMessageList)
                p1.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onBack = remembered as Function0<Unit>
            p1.endReplaceableGroup()
            // Reading unreadSnapshot here means a change to it recomposes this content.
            MessageListScreen(this.notifications, onBack, unreadSnapshot.value, p1, 520, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
