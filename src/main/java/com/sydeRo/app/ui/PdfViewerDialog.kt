package com.sydeRo.app.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renderPdfPage(
    renderer: PdfRenderer,
    index: Int,
    bitmap: MutableState<Bitmap?>,
    isRendering: MutableState<Boolean>
) {
    // Any failure opening or rendering the page yields a null bitmap instead of throwing, and
    // isRendering is still cleared.
    val rendered = try {
        renderer.openPage(index).use { page ->
            // Render at twice the page size for a sharper image
            val scale = 2f
            // At scale 2, a 612×792 page becomes a 1224×1584 bitmap.
            val width = (page.width * scale).toInt()
            val height = (page.height * scale).toInt()
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Fill with white first so transparent page areas do not stay transparent.
            bmp.eraseColor(0xFFFFFFFF.toInt())
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bmp
        }
    } catch (_: Exception) {
        null
    }
    withContext(Dispatchers.Main) {
        bitmap.value = rendered
        isRendering.value = false
    }
}
