/*
 * Turns pointer drags over an image into erasure strokes. Each press starts a stroke in
 * image-relative coordinates, and each move extends currentStrokePoints so the stroke can be shown
 * live. On release, the stroke is appended to erasureData and saved under currentPath.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.ErasureStroke

internal suspend fun AwaitPointerEventScope.eraseStrokeGesture(
    currentPath: String,
    imageSize: MutableState<Size>,
    currentStrokePoints: MutableState<List<Pair<Float, Float>>>,
    eraseBrushWidth: MutableFloatState,
    erasureData: MutableState<ErasureData>
) {
    // Handles one stroke per press for as long as the pointer scope lives. A press that arrives
    // while the image size is still zero is consumed and otherwise ignored.
    while (true) {
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val imgW = imageSize.value.width
        val imgH = imageSize.value.height
        if (imgW > 0 && imgH > 0) {
            // Stroke points are stored relative to the image size.
            val startPoints = mutableListOf(Pair(down.position.x / imgW, down.position.y / imgH))
            currentStrokePoints.value = startPoints.toList()
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer change is followed, so extra fingers add no points. An
                // event with no changes ends the stroke without saving it.
                val primary = event.changes.firstOrNull()
                if (primary == null) {
                    break
                }
                if (primary.pressed) {
                    val nx = primary.position.x / imgW
                    val ny = primary.position.y / imgH
                    // Moves are clamped to 0..1. For example, on a 400x200 image a pointer at
                    // (500, 50) is stored as (1.0, 0.25).
                    startPoints.add(Pair(nx.coerceIn(0f, 1f), ny.coerceIn(0f, 1f)))
                    // A fresh copy is published each time, so the state holds a snapshot that
                    // later additions to startPoints do not alter.
                    currentStrokePoints.value = startPoints.toList()
                    primary.consume()
                } else {
                    primary.consume()
                    // A stroke needs at least two points, so a tap with no movement is dropped.
                    // The updated ErasureData is stored in state first and then saved as a whole.
                    if (currentStrokePoints.value.size >= 2) {
                        val newStroke = ErasureStroke(
                            points = currentStrokePoints.value,
                            strokeWidth = eraseBrushWidth.floatValue
                        )
                        erasureData.value = erasureData.value.copy(
                            strokes = erasureData.value.strokes + newStroke
                        )
                        ErasureData.save(currentPath, erasureData.value)
                    }
                    currentStrokePoints.value = emptyList()
                    break
                }
            }
        }
    }
}
