package com.sydeRo.app.ui.camera

/**
 * Second no-op callback with the same empty behaviour.
 */
internal object CameraScreenEmptyAction2 : () -> Unit {
    override fun invoke() {}
}
