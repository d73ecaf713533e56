/*
 * Cancels a delete confirmation by clearing the showDeleteConfirm flag without calling any delete
 * callback.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.runtime.MutableState

internal class DismissDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
