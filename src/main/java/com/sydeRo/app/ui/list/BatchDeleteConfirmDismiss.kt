/*
 * Dismiss handler that sets the batch-delete confirmation flag false, hiding it.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

class BatchDeleteConfirmDismiss(
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBatchDeleteConfirm.value = false
    }
}
