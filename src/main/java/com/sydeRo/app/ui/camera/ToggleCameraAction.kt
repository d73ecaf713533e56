/*
 * Flips the shared camera-enabled flag, so each call alternates between on and off.
 */
package com.sydeRo.app.ui.camera

import androidx.compose.runtime.MutableState

internal class ToggleCameraAction(
    private val cameraEnabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        cameraEnabled.value = !cameraEnabled.value
    }
}
