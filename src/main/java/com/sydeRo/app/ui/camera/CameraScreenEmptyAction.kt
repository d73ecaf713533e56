/*
 * Provides a shared () -> Unit that does nothing when called.
 */
package com.sydeRo.app.ui.camera

internal object CameraScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
