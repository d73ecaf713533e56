/*
 * Turns transform gestures into zoom and pan state, and rotation is ignored. Zoom multiplies the
 * scale, clamped to 1 through 4. Pan is bounded so the scaled content cannot leave the viewport.
 * Back at 1x, both offsets reset.
 */
package com.sydeRo.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PdfZoomPanGesture(
    private val pointerScope: PointerInputScope,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float
    ) {
        // At scale 3.5, a zoom of 1.5 gives 5.25, clamped to 4.
        scale.floatValue = (scale.floatValue * zoom)
            .coerceIn(1f, 4f)
        if (scale.floatValue > 1f) {
            // Limit panning so the zoomed page cannot leave the viewport
            val maxX = pointerScope.size.width * (scale.floatValue - 1f) / 2f
            val maxY = pointerScope.size.height * (scale.floatValue - 1f) / 2f
            offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxX, maxX)
            offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxY, maxY)
        } else {
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        }
    }
}
