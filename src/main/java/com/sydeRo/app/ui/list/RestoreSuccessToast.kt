/*
 * Shows a long toast telling the user the restore succeeded and to restart.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.widget.Toast

internal fun showRestoreSuccessToast(context: Context) {
    Toast.makeText(context, "恢复成功，请重启应用", Toast.LENGTH_LONG).show()
}
