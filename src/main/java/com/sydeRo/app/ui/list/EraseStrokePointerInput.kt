/*
 * Entry point for the erase gesture from a pointer-input block. It opens one pointer-event scope
 * and passes every state holder unchanged to eraseStrokeGesture.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import com.sydeRo.app.data.ErasureData

internal suspend fun PointerInputScope.eraseStrokePointerInput(
    currentPath: String,
    imageSize: MutableState<Size>,
    currentStrokePoints: MutableState<List<Pair<Float, Float>>>,
    eraseBrushWidth: MutableFloatState,
    erasureData: MutableState<ErasureData>
) {
    // The gesture loops without returning, so this call stays suspended until the input scope is
    // cancelled.
    awaitPointerEventScope {
        eraseStrokeGesture(
            currentPath,
            imageSize,
            currentStrokePoints,
            eraseBrushWidth,
            erasureData
        )
    }
}
