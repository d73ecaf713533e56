/*
 * Renders one page of an image pager as a composable, layering zoom and pan, crop selection and
 * erasing over an image loaded with Coil. The screen owns every piece of state and passes the
 * holders into the constructor. The page reads them during composition and passes them to gesture
 * and drawing helpers, which write back into the same holders. Fullscreen mode applies the scale
 * and offsets through a graphics layer. Outside fullscreen, editing enables edge-drag cropping,
 * and erasing runs only on the page matching currentIndex.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sydeRo.app.data.ErasureData
import java.io.File

/**
 * Bundles the shared state holders so that one instance can render any page; all mutation happens
 * through these holders, not through fields of its own.
 */
class ImageViewerPage(
    private val imagePaths: List<String>,
    private val isEditing: MutableState<Boolean>,
    private val isFullscreen: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val containerWidth: MutableFloatState,
    private val containerHeight: MutableFloatState,
    private val noteFocused: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val onDismiss: () -> Unit,
    private val cropRect: MutableState<RectF?>,
    private val imageSize: MutableState<Size>,
    private val context: Context,
    private val currentIndex: Int,
    private val currentStrokePoints: MutableState<List<Pair<Float, Float>>>,
    private val eraseBrushWidth: MutableFloatState,
    private val erasureData: MutableState<ErasureData>,
    private val currentPath: String,
    private val imgCacheKey: MutableLongState,
    private val saved: MutableState<Boolean>,
    private val isErasing: MutableState<Boolean>,
) {
    /**
     * Called with a page index, which selects the path from imagePaths, so the index must lie
     * within that list's bounds or the lookup throws.
     */
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(pageScope: PagerScope, page: Int) {
        val path = imagePaths[page]
        // Each pointerInput block restarts when one of its keys changes, so flipping fullscreen,
        // editing or note focus relaunches the handlers with the new mode. The page gesture
        // handler is remembered on the holder objects, so it survives recomposition.
        Box(
            modifier = Modifier.fillMaxSize()
                .pointerInput(isFullscreen.value, isEditing.value, remember(isEditing, isFullscreen, scale, offsetX, offsetY, containerWidth, containerHeight) { pageGestures(isEditing, isFullscreen, scale, offsetX, offsetY, containerWidth, containerHeight) })
                .pointerInput(isEditing.value, isFullscreen.value, noteFocused.value, block = PointerTapInputBlock(focusManager, onDismiss, isEditing, cropRect, isFullscreen, scale, offsetX, offsetY, noteFocused)::invoke),
            contentAlignment = Alignment.Center,
        ) {
            // In fullscreen the image fills the width and takes scale and offsets. Otherwise it
            // takes 85% of the width with an identity transform, so stored zoom values have no
            // visible effect there. Edge dragging is attached only while editing outside
            // fullscreen, and its Unit key starts it once each time the modifier appears.
            Box(
                modifier = Modifier
                    .then(if (isFullscreen.value) Modifier.fillMaxWidth() else Modifier.fillMaxWidth(0.85f))
                    .graphicsLayer(scaleX = if (isFullscreen.value) scale.floatValue else 1f, scaleY = if (isFullscreen.value) scale.floatValue else 1f, translationX = if (isFullscreen.value) offsetX.floatValue else 0f, translationY = if (isFullscreen.value) offsetY.floatValue else 0f)
                    .then(if (isEditing.value && !isFullscreen.value) Modifier.pointerInput(Unit, remember(cropRect, imageSize) { EdgeDragInputBlock(cropRect, imageSize)::invoke }) else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // The cache key carries a stamp so an edited image is reloaded instead of served from cache
                val request = ImageRequest.Builder(context)
                    .data(File(path))
                    .memoryCacheKey("${path}_${imgCacheKey.longValue}")
                    .diskCacheKey("${path}_${imgCacheKey.longValue}")
                    .crossfade(!saved.value)
                    .build()
                // FillWidth lets the height follow the image's aspect ratio. The measurer writes
                // the laid-out size into imageSize, which the crop and erase helpers read.
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(if (isFullscreen.value) 0.dp else 8.dp))
                        .onGloballyPositioned(remember(imageSize) { ImageSizeMeasurer(imageSize) }),
                    contentScale = ContentScale.FillWidth,
                )
                // Reading the rect once lets the null check smart-cast and keeps the size test and
                // the drawing on the same value. For example, a 15 by 40 rect fails the width test
                // and draws nothing.
                val localCropRect = cropRect.value
                // Tiny selections are not drawn
                if (isEditing.value && !isFullscreen.value && localCropRect != null && localCropRect.width() > 20f && localCropRect.height() > 20f) {
                    Canvas(Modifier.matchParentSize(), RectOverlayDrawer(localCropRect))
                }
                // Shows the drag hint only until a crop rect exists, which covers the moment
                // editing starts.
                if (isEditing.value && !isFullscreen.value && cropRect.value == null) {
                    Surface(modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp), shape = RoundedCornerShape(4.dp), color = Color.Black.copy(alpha = 0.6f)) {
                        Text("在图片上拖动裁切", modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), style = MaterialTheme.typography.bodySmall, color = Color.White)
                    }
                }
                // Only the current page gets the erase canvas. It stays while strokes are stored,
                // so finished strokes remain visible after erasing stops, but never in fullscreen.
                if (page == currentIndex && (isErasing.value || erasureData.value.strokes.isNotEmpty()) && !isFullscreen.value) {
                    // Stroke input is attached only while erasing and is keyed on brush width, so
                    // changing the width restarts the handler with the new value.
                    Canvas(Modifier.matchParentSize()
                        .then(if (isErasing.value) Modifier.pointerInput(eraseBrushWidth.floatValue, remember(imageSize, currentStrokePoints, eraseBrushWidth, erasureData, currentPath) { eraseGestures(imageSize, currentStrokePoints, eraseBrushWidth, erasureData, currentPath) }) else Modifier)
                        , remember(erasureData, currentStrokePoints, eraseBrushWidth) { EraseStrokeDrawer(erasureData, currentStrokePoints, eraseBrushWidth) })
                    // The hint disappears as soon as a stroke is in progress or stored.
                    if (isErasing.value && erasureData.value.strokes.isEmpty() && currentStrokePoints.value.isEmpty()) {
                        Surface(modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp), shape = RoundedCornerShape(4.dp), color = Color.Black.copy(alpha = 0.6f)) {
                            Text("拖动擦除笔画", modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), style = MaterialTheme.typography.bodySmall, color = Color.White)
                        }
                    }
                }
            }
        }
    }
}
