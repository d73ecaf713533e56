/*
 * A singleton no-argument function that does nothing when invoked.
 */
package com.sydeRo.app.ui

private object AboutDialogDebugNoOp : () -> Unit {
    override fun invoke() {
    }
}
