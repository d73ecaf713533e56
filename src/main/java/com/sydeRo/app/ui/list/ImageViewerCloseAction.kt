/*
 * Closes the image viewer by setting its path state to null, and sets the refresh key to the
 * current time so observers see a new value.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ImageViewerCloseAction(
    private val showImageViewer: MutableState<String?>,
    private val imageRefreshKey: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        showImageViewer.value = null
        imageRefreshKey.longValue = System.currentTimeMillis()
    }
}
