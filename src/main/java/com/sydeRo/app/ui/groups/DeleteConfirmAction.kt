/*
 * Runs the supplied delete callback first, then sets the shared showDeleteConfirm flag back to
 * false.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.runtime.MutableState

internal class DeleteConfirmAction(
    private val onDelete: Function0<Unit>,
    private val showDeleteConfirm: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        onDelete.invoke()
        showDeleteConfirm.value = false
    }
}
