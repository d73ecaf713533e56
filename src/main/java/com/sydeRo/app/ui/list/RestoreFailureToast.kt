/*
 * Shows a short toast of a fixed prefix followed by the exception's message.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.widget.Toast

internal fun showRestoreFailureToast(context: Context, e: Exception) {
    Toast.makeText(context, "恢复失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
