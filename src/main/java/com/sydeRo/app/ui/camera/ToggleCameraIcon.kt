/*
 * Draws the toggle icon from the same camera-enabled state that ToggleCameraAction flips, so it
 * recomposes after each toggle.
 */
package com.sydeRo.app.ui.camera

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ToggleCameraIcon(
    private val cameraEnabled: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The icon shows the state a tap switches to: while enabled it draws the off icon in the
        // error color, and while disabled it draws the on icon in the primary color.
        Icon(if (cameraEnabled.value) Icons.Default.VideocamOff else Icons.Default.Videocam,
            contentDescription = null, modifier = Modifier.size(26.dp),
            tint = if (cameraEnabled.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}
