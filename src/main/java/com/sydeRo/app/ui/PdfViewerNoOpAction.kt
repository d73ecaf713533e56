package com.sydeRo.app.ui

/**
 * A callback that does nothing when invoked.
 */
private object PdfViewerNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
