/*
 * Renders a text button whose click runs a ConfirmBatchDelete, built from the caller's delete
 * callback, mistakes list, selection and confirmation flag.
 */
package com.sydeRo.app.ui.list

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource

import com.sydeRo.app.R
import com.sydeRo.app.data.db.entities.MistakeWithTag

@Composable
fun BatchDeleteButton(
    onBatchDelete: (List<MistakeWithTag>) -> Unit,
    mistakes: List<MistakeWithTag>,
    selectedItems: SnapshotStateList<Long>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    setMultiSelectMode: (Boolean) -> Unit
) {
    // A new ConfirmBatchDelete is built on every composition and nothing here is remembered, so
    // each click uses the mistakes list and callbacks passed in most recently.
    TextButton(
        onClick = ConfirmBatchDelete(
            onBatchDelete = onBatchDelete,
            mistakes = mistakes,
            selectedItems = selectedItems,
            showBatchDeleteConfirm = showBatchDeleteConfirm,
            setMultiSelectMode = setMultiSelectMode
        )
    ) {
        Text(stringResource(R.string.batch_delete_action))
    }
}
