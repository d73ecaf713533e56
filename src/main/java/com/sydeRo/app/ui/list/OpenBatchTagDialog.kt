/*
 * A no-argument callback that opens the batch tag dialog by setting its visibility flag.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class OpenBatchTagDialog(
    private val showBatchTagDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBatchTagDialog.value = true
    }
}
