/*
 * An empty callback, given to the share button when there are no pages.
 */
package com.sydeRo.app.ui

internal object PdfViewerNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
