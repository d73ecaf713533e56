/*
 * Renders a confirm text button whose click handler is a ConfirmDatePickerAction built from the
 * picker state, the start/end flag, both date callbacks and the visibility state. The opt-in is
 * needed because DatePickerState is an experimental Material 3 API.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sydeRo.app.ui.list

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConfirmDatePickerButton(
    private val datePickerState: DatePickerState,
    private val isPickingStart: MutableState<Boolean>,
    private val onStartDateChange: (String) -> Unit,
    private val onEndDateChange: (String) -> Unit,
    private val showDatePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // All five inputs are remember keys, so passing a new callback or state instance rebuilds
        // the action; otherwise recompositions reuse the same one.
        val confirmAction = remember(datePickerState, isPickingStart, onStartDateChange, onEndDateChange, showDatePicker) {
            ConfirmDatePickerAction(
                datePickerState = datePickerState,
                onStartDateChange = onStartDateChange,
                onEndDateChange = onEndDateChange,
                isPickingStart = isPickingStart,
                showDatePicker = showDatePicker,
            )
        }
        TextButton(onClick = confirmAction, content = { Text("确定") })
    }
}
