package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import com.sydeRo.app.data.ErasureData

// Paired read and write helpers for the state holders used by the image viewer dialog.

internal fun getCropRect(cropRectDelegate: MutableState<RectF>): RectF =
    cropRectDelegate.value

/**
 * The getter hands back the held RectF itself, not a copy, and the state notifies readers only
 * when a new value is written here, so a changed crop must be passed in as a new RectF.
 */
internal fun setCropRect(cropRectDelegate: MutableState<RectF>, value: RectF) {
    cropRectDelegate.value = value
}

internal fun getImageSize(imageSizeDelegate: MutableState<Size>): Size =
    imageSizeDelegate.value

internal fun setImageSize(imageSizeDelegate: MutableState<Size>, value: Size) {
    imageSizeDelegate.value = value
}

internal fun getSaved(savedDelegate: MutableState<Boolean>): Boolean =
    savedDelegate.value

internal fun setSaved(savedDelegate: MutableState<Boolean>, value: Boolean) {
    savedDelegate.value = value
}

internal fun getIsEditing(isEditingDelegate: MutableState<Boolean>): Boolean =
    isEditingDelegate.value

internal fun setIsEditing(isEditingDelegate: MutableState<Boolean>, value: Boolean) {
    isEditingDelegate.value = value
}

internal fun getImgCacheKey(imgCacheKeyDelegate: MutableLongState): Long =
    imgCacheKeyDelegate.longValue

/**
 * MutableLongState keeps the key as a primitive long, so frequent reads and writes avoid boxing.
 */
internal fun setImgCacheKey(imgCacheKeyDelegate: MutableLongState, value: Long) {
    imgCacheKeyDelegate.longValue = value
}

internal fun getNoteFocused(noteFocusedDelegate: MutableState<Boolean>): Boolean =
    noteFocusedDelegate.value

internal fun setNoteFocused(noteFocusedDelegate: MutableState<Boolean>, value: Boolean) {
    noteFocusedDelegate.value = value
}

internal fun getIsErasing(isErasingDelegate: MutableState<Boolean>): Boolean =
    isErasingDelegate.value

internal fun setIsErasing(isErasingDelegate: MutableState<Boolean>, value: Boolean) {
    isErasingDelegate.value = value
}

internal fun getErasureData(erasureDataDelegate: MutableState<ErasureData>): ErasureData =
    erasureDataDelegate.value

internal fun setErasureData(erasureDataDelegate: MutableState<ErasureData>, value: ErasureData) {
    erasureDataDelegate.value = value
}

internal fun getCurrentStrokePoints(
    currentStrokePointsDelegate: MutableState<List<Pair<Float, Float>>>
): List<Pair<Float, Float>> =
    currentStrokePointsDelegate.value

/**
 * Readers are notified only when the list reference is replaced, so each added point needs a new
 * list passed in here rather than a change to the one already held.
 */
internal fun setCurrentStrokePoints(
    currentStrokePointsDelegate: MutableState<List<Pair<Float, Float>>>,
    value: List<Pair<Float, Float>>
) {
    currentStrokePointsDelegate.value = value
}

internal fun getEraseBrushWidth(eraseBrushWidthDelegate: MutableFloatState): Float =
    eraseBrushWidthDelegate.floatValue

/**
 * Like scale and the offsets, the width lives in a MutableFloatState, so repeated writes during a
 * gesture avoid boxing each Float.
 */
internal fun setEraseBrushWidth(eraseBrushWidthDelegate: MutableFloatState, value: Float) {
    eraseBrushWidthDelegate.floatValue = value
}

private fun getShowMergeDialog(showMergeDialogDelegate: MutableState<Boolean>): Boolean =
    showMergeDialogDelegate.value

internal fun setShowMergeDialog(showMergeDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showMergeDialogDelegate.value = value
}

private fun getMergePreviewPaths(
    mergePreviewPathsDelegate: MutableState<Pair<String, String>>
): Pair<String, String> =
    mergePreviewPathsDelegate.value

internal fun setMergePreviewPaths(
    mergePreviewPathsDelegate: MutableState<Pair<String, String>>,
    value: Pair<String, String>
) {
    mergePreviewPathsDelegate.value = value
}

internal fun getIsFullscreen(isFullscreenDelegate: MutableState<Boolean>): Boolean =
    isFullscreenDelegate.value

internal fun setIsFullscreen(isFullscreenDelegate: MutableState<Boolean>, value: Boolean) {
    isFullscreenDelegate.value = value
}

internal fun getScale(scaleDelegate: MutableFloatState): Float =
    scaleDelegate.floatValue

internal fun setScale(scaleDelegate: MutableFloatState, value: Float) {
    scaleDelegate.floatValue = value
}

internal fun getOffsetX(offsetXDelegate: MutableFloatState): Float =
    offsetXDelegate.floatValue

internal fun setOffsetX(offsetXDelegate: MutableFloatState, value: Float) {
    offsetXDelegate.floatValue = value
}

internal fun getOffsetY(offsetYDelegate: MutableFloatState): Float =
    offsetYDelegate.floatValue

internal fun setOffsetY(offsetYDelegate: MutableFloatState, value: Float) {
    offsetYDelegate.floatValue = value
}
