package com.sydeRo.app.notification

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.sydeRo.app.data.db.entities.Notification

/**
 * The popup for a strong notification (type 1 or 3), the head of NotificationService's
 * pendingStrongNotifications; [onDismiss] takes it off that queue.
 */
@Composable
fun StrongNotificationDialog(
    notification: Notification,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(notification.title) },
        text = { Text(notification.content, modifier = Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("我知道了") } }
    )
}
