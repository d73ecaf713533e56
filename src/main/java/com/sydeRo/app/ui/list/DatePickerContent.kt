/*
 * Shows a Material 3 DatePicker bound to the passed state, so the user's selection is stored in
 * that state object.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sydeRo.app.ui.list

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable

internal class DatePickerContent(
    private val datePickerState: DatePickerState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        DatePicker(state = datePickerState)
    }
}
