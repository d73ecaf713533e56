/*
 * Sets the shared showDeleteConfirm flag to true to request a delete confirmation.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.runtime.MutableState

internal class OpenDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
