/*
 * Renders a text button that hides the date picker by setting the visibility flag to false.
 */
package com.sydeRo.app.ui.list

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DismissDatePickerButton(
    private val showDatePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the flag's state object, so one action instance survives recompositions.
        val dismissAction = remember(showDatePicker) {
            DismissDatePickerAction(showDatePicker = showDatePicker)
        }
        TextButton(onClick = dismissAction, content = { Text("取消") })
    }
}
