/*
 * Shows a PDF in a full-screen dialog. One PdfRenderer is opened per path, shared by every list
 * item, and closed by PdfRendererCloser. Each PdfPage renders its page on the IO dispatcher under
 * a shared Mutex, then posts the bitmap into state that PdfPageBitmapDisposer later recycles.
 * PdfZoomPanGesture writes the three zoom and pan states, and the list's graphicsLayer reads them.
 */
package com.sydeRo.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Full-screen preview of a PDF file: pages rendered one at a time (PdfRenderer allows one open
 * page), pinch to zoom, pan while zoomed, share from the top bar. A file the renderer cannot open
 * shows a message instead of pages.
 */
@Composable
fun PdfViewerDialog(path: String, title: String, onDismiss: () -> Unit, onShare: () -> Unit) {
    // Opening is keyed on path, so a new path reopens. If the descriptor opens but the renderer
    // throws, the descriptor is closed here, and null stands for any failure.
    val rendererHolder = remember(path) {
        try {
            val fd = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
            try { PdfRenderer(fd) to fd } catch (e: Throwable) { fd.close(); null }
        } catch (_: Throwable) {
            null
        }
    }
    // Keyed on the holder, so the old renderer and descriptor close when the path changes or the
    // dialog leaves composition.
    DisposableEffect(rendererHolder) { PdfRendererCloser(rendererHolder) }
    // A failed open and a zero-page file both lead to the message branch and to a share button
    // that does nothing.
    val pageCount = rendererHolder?.first?.pageCount ?: 0
    // One lock, shared by every page, serialises openPage calls across the concurrently launched
    // page effects.
    val renderLock = remember(path) { Mutex() }
    // Zoom state has no path key, so it carries over if the path changes while shown.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                PdfViewerTopBar(title, pageCount, onDismiss, if (pageCount > 0) onShare else PdfViewerNoOpAction)
                if (rendererHolder == null || pageCount == 0) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("无法打开 PDF") }
                } else {
                    // The list scrolls at 1x; once zoomed, the gesture pans instead.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) { detectTransformGestures(onGesture = PdfZoomPanGesture(this, scale, offsetX, offsetY)) }
                            .graphicsLayer(
                                scaleX = scale.floatValue,
                                scaleY = scale.floatValue,
                                translationX = offsetX.floatValue,
                                translationY = offsetY.floatValue
                            ),
                        userScrollEnabled = scale.floatValue <= 1f
                    ) {
                        items(pageCount) { index -> PdfPage(rendererHolder.first, index, renderLock) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PdfPage(renderer: PdfRenderer, index: Int, renderLock: Mutex) {
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isRendering = remember { mutableStateOf(true) }
    // Waits for the shared lock off the main thread; the effect restarts if the renderer or index
    // changes.
    LaunchedEffect(renderer, index) {
        withContext(Dispatchers.IO) { renderLock.withLock { renderPdfPage(renderer, index, bitmap, isRendering) } }
    }
    // Recycles this page's bitmap when the item leaves composition, such as when it scrolls out of
    // the lazy list.
    DisposableEffect(renderer, index) { PdfPageBitmapDisposer(bitmap) }
    val bmp = bitmap.value
    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
        when {
            // The isRecycled check keeps a bitmap that the disposer has already recycled from
            // being drawn.
            bmp != null && !bmp.isRecycled -> Image(
                bmp.asImageBitmap(),
                contentDescription = "第${index + 1}页",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
            // The placeholder has a fixed 0.707 width-to-height ratio, so the row has height
            // before any bitmap exists.
            isRendering.value -> Box(Modifier.fillMaxWidth().aspectRatio(0.707f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> Text("第${index + 1}页加载失败")
        }
    }
}

/**
 * Renders one page into a new bitmap and publishes it on the main thread. Any exception while
 * opening or drawing yields null, which ends the spinner and shows the failure text. The caller
 * must hold the lock, and use closes the page before another opens.
 */
internal suspend fun renderPdfPage(
    renderer: PdfRenderer,
    index: Int,
    bitmap: MutableState<Bitmap?>,
    isRendering: MutableState<Boolean>
) {
    val rendered = try {
        renderer.openPage(index).use { page ->
            // Render at twice the page size for a sharper image
            val scale = 2f
            // A 612 by 792 point page gives a 1224 by 1584 bitmap.
            val width = (page.width * scale).toInt()
            val height = (page.height * scale).toInt()
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // A new ARGB_8888 bitmap starts transparent, so the white fill gives pages without a
            // background a white paper.
            bmp.eraseColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bmp
        }
    } catch (_: Exception) {
        null
    }
    // isRendering goes false even when rendering failed, so the spinner never stays.
    withContext(Dispatchers.Main) {
        bitmap.value = rendered
        isRendering.value = false
    }
}

/** Shares a PDF of the app's files through the FileProvider; a missing file shares nothing. */
internal fun sharePdf(context: Context, path: String) {
    val file = File(path)
    if (!file.exists()) return
    // The authority must match the FileProvider declared for this app, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The grant lets the chosen app read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }, "分享错题PDF"))
}
