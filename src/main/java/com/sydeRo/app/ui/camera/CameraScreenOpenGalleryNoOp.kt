/*
 * Provides a shared () -> Unit that does nothing when called.
 */
package com.sydeRo.app.ui.camera

internal object CameraScreenOpenGalleryNoOp : () -> Unit {
    override fun invoke() {}
}
