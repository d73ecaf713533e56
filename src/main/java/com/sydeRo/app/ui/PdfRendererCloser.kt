/*
 * Closes a PDF renderer, then its file descriptor, when the owning effect is disposed; each close
 * has its own try so one failing cannot skip the other, and a null holder does nothing.
 */
package com.sydeRo.app.ui

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.compose.runtime.DisposableEffectResult

import kotlin.Pair

internal class PdfRendererCloser(
    private val rendererHolder: Pair<PdfRenderer, ParcelFileDescriptor>?
) : DisposableEffectResult {
    override fun dispose() {
        if (rendererHolder != null) {
            val (renderer, fd) = rendererHolder
            try {
                renderer.close()
            } catch (_: Exception) {
            }
            try {
                fd.close()
            } catch (_: Exception) {
            }
        }
    }
}
