/*
 * Draws the shutter icon, tinted to show whether a capture can go ahead. It reads the same enabled
 * flag and selected tag that CapturePhotoAction checks, so the primary color appears only when
 * both allow a capture.
 */
package com.sydeRo.app.ui.camera

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sydeRo.app.data.db.entities.Tag

internal class CameraIconContent(
    private val cameraEnabled: MutableState<Boolean>,
    private val selectedTag: MutableState<Tag?>
) {
    @Composable
    operator fun invoke() {
        // Both states are read during composition, so changing either recomposes the icon;
        // otherwise the outline color at 0.4 alpha gives the dimmed look.
        Icon(Icons.Default.Camera, contentDescription = "拍照",
            modifier = Modifier.size(32.dp),
            tint = if (cameraEnabled.value && selectedTag.value != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
    }
}
