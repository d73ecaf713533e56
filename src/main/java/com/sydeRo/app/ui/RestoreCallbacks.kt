package com.sydeRo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sydeRo.app.ui.list.showRestoreFailureToast
import com.sydeRo.app.ui.list.showRestoreSuccessToast

/** Ends a restore started from the backup page: clears its flag and shows the list's toast. */
internal fun onRestoreSucceeded(context: Context, isRestoring: MutableState<Boolean>) {
    isRestoring.value = false
    showRestoreSuccessToast(context)
}

internal fun onRestoreFailed(context: Context, e: Exception, isRestoring: MutableState<Boolean>) {
    isRestoring.value = false
    showRestoreFailureToast(context, e)
}
