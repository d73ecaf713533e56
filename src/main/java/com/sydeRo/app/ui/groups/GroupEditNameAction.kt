/*
 * Writes each new name value into the shared name state, replacing the previous text.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.runtime.MutableState

internal class GroupEditNameAction(
    private val name: MutableState<String>
) : Function1<String, Unit> {

    override fun invoke(newName: String) {
        name.value = newName
    }
}
