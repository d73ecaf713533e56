/*
 * Provides a shared () -> Boolean predicate that returns true on every call.
 */
package com.sydeRo.app.ui.camera

internal object CameraScreenTrueProvider : () -> Boolean {
    override fun invoke() = true
}
