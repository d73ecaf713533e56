/*
 * Renders a cancel text button whose click clears the batch-delete confirmation flag through
 * BatchDeleteConfirmCancel.
 */
package com.sydeRo.app.ui.list

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.sydeRo.app.R

@Composable
fun BatchDeleteCancelButton(
    showBatchDeleteConfirm: MutableState<Boolean>
) {
    // Keyed on the state holder, so the handler is rebuilt only when a different MutableState
    // instance is passed in.
    val onDismiss = remember(showBatchDeleteConfirm) {
        BatchDeleteConfirmCancel(showBatchDeleteConfirm)
    }
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.action_cancel))
    }
}
