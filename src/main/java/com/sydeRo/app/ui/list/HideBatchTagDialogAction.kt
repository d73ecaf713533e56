/*
 * Closes the batch tag dialog by clearing its shared visibility flag.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class HideBatchTagDialogAction(
    private val showBatchTagDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBatchTagDialog.value = false
    }
}
