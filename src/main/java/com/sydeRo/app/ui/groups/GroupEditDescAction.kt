/*
 * Writes each edited description string straight into the shared mutable state.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.runtime.MutableState

internal class GroupEditDescAction(
    private val descState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(desc: String) {
        descState.value = desc
    }
}
