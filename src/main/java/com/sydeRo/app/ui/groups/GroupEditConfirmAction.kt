/*
 * Submits the trimmed group name and description, but only when the name is not blank.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.runtime.MutableState

internal class GroupEditConfirmAction(
    private val onConfirm: Function2<String, String?, Unit>,
    private val name: MutableState<String>,
    private val desc: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        if (!name.value.isBlank()) {
            onConfirm.invoke(
                name.value.trim(),
                desc.value.trim().ifEmpty { null }
            )
        }
    }
}
