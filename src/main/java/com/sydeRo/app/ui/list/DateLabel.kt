/*
 * Shows the shared current date in small label text, or a dashed placeholder while the date is
 * empty.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DateLabel(
    currentDate: androidx.compose.runtime.MutableState<String>
) {
    Text(
        text = currentDate.value.ifEmpty { "---" },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall
    )
}
