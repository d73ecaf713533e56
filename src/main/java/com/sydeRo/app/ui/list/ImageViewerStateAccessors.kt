/*
 * Wraps each image viewer state holder in a get and set function pair that reads or writes its
 * current value, so callers pass the holder itself and not a captured copy. Getters read at call
 * time and so see the latest write. Setters replace the whole value, and a Compose snapshot state
 * write schedules recomposition of composables that read it. Object, boolean and pair holders use
 * MutableState, while the cache key, brush width, scale and offsets use the primitive Long and
 * Float state types.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import com.sydeRo.app.data.ErasureData

// Paired read and write helpers for the state holders used by the image viewer dialog.

internal fun getCropRect(cropRect: MutableState<RectF>): RectF =
    cropRect.value

/**
 * Stores the given RectF reference as it is. Changing that RectF's fields later is not a state
 * write, so Compose is not notified; pass a new instance to update readers.
 */
internal fun setCropRect(cropRect: MutableState<RectF>, value: RectF) {
    cropRect.value = value
}

internal fun getImageSize(imageSize: MutableState<Size>): Size =
    imageSize.value

internal fun setImageSize(imageSize: MutableState<Size>, value: Size) {
    imageSize.value = value
}

internal fun getSaved(saved: MutableState<Boolean>): Boolean =
    saved.value

internal fun setSaved(saved: MutableState<Boolean>, value: Boolean) {
    saved.value = value
}

internal fun getIsEditing(isEditing: MutableState<Boolean>): Boolean =
    isEditing.value

internal fun setIsEditing(isEditing: MutableState<Boolean>, value: Boolean) {
    isEditing.value = value
}

internal fun getImgCacheKey(imgCacheKey: MutableLongState): Long =
    imgCacheKey.longValue

internal fun setImgCacheKey(imgCacheKey: MutableLongState, value: Long) {
    imgCacheKey.longValue = value
}

internal fun getNoteFocused(noteFocused: MutableState<Boolean>): Boolean =
    noteFocused.value

internal fun setNoteFocused(noteFocused: MutableState<Boolean>, value: Boolean) {
    noteFocused.value = value
}

internal fun getIsErasing(isErasing: MutableState<Boolean>): Boolean =
    isErasing.value

internal fun setIsErasing(isErasing: MutableState<Boolean>, value: Boolean) {
    isErasing.value = value
}

internal fun getErasureData(erasureData: MutableState<ErasureData>): ErasureData =
    erasureData.value

internal fun setErasureData(erasureData: MutableState<ErasureData>, value: ErasureData) {
    erasureData.value = value
}

internal fun getCurrentStrokePoints(
    currentStrokePoints: MutableState<List<Pair<Float, Float>>>
): List<Pair<Float, Float>> =
    currentStrokePoints.value

/**
 * The list type is read-only, so adding a point means passing a new list that holds the earlier
 * points as well; each call is one state write.
 */
internal fun setCurrentStrokePoints(
    currentStrokePoints: MutableState<List<Pair<Float, Float>>>,
    value: List<Pair<Float, Float>>
) {
    currentStrokePoints.value = value
}

internal fun getEraseBrushWidth(eraseBrushWidth: MutableFloatState): Float =
    eraseBrushWidth.floatValue

internal fun setEraseBrushWidth(eraseBrushWidth: MutableFloatState, value: Float) {
    eraseBrushWidth.floatValue = value
}

private fun getShowMergeDialog(showMergeDialog: MutableState<Boolean>): Boolean =
    showMergeDialog.value

internal fun setShowMergeDialog(showMergeDialog: MutableState<Boolean>, value: Boolean) {
    showMergeDialog.value = value
}

private fun getMergePreviewPaths(
    mergePreviewPaths: MutableState<Pair<String, String>>
): Pair<String, String> =
    mergePreviewPaths.value

internal fun setMergePreviewPaths(
    mergePreviewPaths: MutableState<Pair<String, String>>,
    value: Pair<String, String>
) {
    mergePreviewPaths.value = value
}

internal fun getIsFullscreen(isFullscreen: MutableState<Boolean>): Boolean =
    isFullscreen.value

internal fun setIsFullscreen(isFullscreen: MutableState<Boolean>, value: Boolean) {
    isFullscreen.value = value
}

internal fun getScale(scale: MutableFloatState): Float =
    scale.floatValue

/**
 * The value is stored as given, with no clamping, so any zoom limits must be applied by the
 * caller.
 */
internal fun setScale(scale: MutableFloatState, value: Float) {
    scale.floatValue = value
}

internal fun getOffsetX(offsetX: MutableFloatState): Float =
    offsetX.floatValue

/**
 * Offsets are stored separately from scale, so changing the scale here leaves them as they are.
 */
internal fun setOffsetX(offsetX: MutableFloatState, value: Float) {
    offsetX.floatValue = value
}

internal fun getOffsetY(offsetY: MutableFloatState): Float =
    offsetY.floatValue

internal fun setOffsetY(offsetY: MutableFloatState, value: Float) {
    offsetY.floatValue = value
}
