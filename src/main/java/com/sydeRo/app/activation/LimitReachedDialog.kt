package com.sydeRo.app.activation

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Raised when adding a mistake is blocked: [reason] is MainViewModel.limitReason ("expired" when a
 * saved code has run out, else "over_limit", the free limit of ActivationService.MAX_FREE_COUNT).
 */
@Composable
fun LimitReachedDialog(
    currentCount: Int,
    reason: String,
    onActivate: () -> Unit,
    onDismiss: () -> Unit
) {
    val expired = reason == "expired"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (expired) "激活已过期" else "已达免费上限") },
        text = {
            Text(
                if (expired) "您的激活已过期，请重新激活后继续录入错题。"
                else "免费版最多可录入 ${ActivationService.MAX_FREE_COUNT} 张错题（当前 $currentCount 张），激活后可解除限制。"
            )
        },
        confirmButton = { Button(onClick = onActivate) { Text("去激活") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
