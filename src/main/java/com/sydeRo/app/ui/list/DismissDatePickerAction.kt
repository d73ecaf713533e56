/*
 * Hides the date picker by setting the shared visibility flag to false.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissDatePickerAction(
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDatePicker.value = false
    }
}
