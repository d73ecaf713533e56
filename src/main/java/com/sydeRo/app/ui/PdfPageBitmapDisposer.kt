/*
 * Recycles a page bitmap held in Compose state when its effect leaves composition, then clears the
 * state so the page stops reading it.
 */
package com.sydeRo.app.ui

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PdfPageBitmapDisposer(
    private val bitmapState: MutableState<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        val bmp = bitmapState.value
        if (bmp != null && !bmp.isRecycled) try {
            bmp.recycle()
        } catch (_: Exception) {
        }
        bitmapState.value = null
    }
}
