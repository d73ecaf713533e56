/*
 * Click handler that hides the batch-delete confirmation by setting its flag false.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

class BatchDeleteConfirmCancel(
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBatchDeleteConfirm.value = false
    }
}
