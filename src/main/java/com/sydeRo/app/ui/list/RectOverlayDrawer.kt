/*
 * Draws a highlight for a rectangle given in the DrawScope's own pixel coordinates. Being a
 * function over DrawScope, it can be passed wherever a draw lambda is expected. Each call paints
 * four dimming bands around the rect, a white outline and eight corner handle bars.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Dims everything outside the rect, outlines it and marks its corners with handles.
class RectOverlayDrawer(private val rect: RectF) : (DrawScope) -> Unit {
        override fun invoke(scope: DrawScope) {
            with(scope) {
                val dimColor = Color.Black.copy(alpha = 0.45f)
                // The bands tile the area around the rect without overlap. The top and bottom
                // bands span the full width, while the left and right bands cover only the rect's
                // height. Sizes are clamped at zero so that a rect reaching past the canvas gives
                // empty bands instead of negative ones.
                drawRect(dimColor, Offset.Zero, Size(size.width, rect.top.coerceAtLeast(0f)))
                drawRect(dimColor, Offset(0f, rect.bottom), Size(size.width, (size.height - rect.bottom).coerceAtLeast(0f)))
                drawRect(dimColor, Offset(0f, rect.top), Size(rect.left.coerceAtLeast(0f), rect.height()))
                drawRect(dimColor, Offset(rect.right, rect.top), Size((size.width - rect.right).coerceAtLeast(0f), rect.height()))
                // The 4px outline is centred on the rect edge, so it extends 2px on each side.
                drawRect(Color.White, Offset(rect.left, rect.top), Size(rect.width(), rect.height()), style = Stroke(width = 4f))
                val handleLength = 16f
                val handleColor = Color.White
                // Each corner gets one horizontal and one vertical 16x4 bar. The 2px offsets line
                // the bars up with the outer edge of the outline; for example, with left=100 the
                // left bars start at x=98.
                drawRect(handleColor, Offset(rect.left - 2f, rect.top - 2f), Size(handleLength, 4f))
                drawRect(handleColor, Offset(rect.left - 2f, rect.top - 2f), Size(4f, handleLength))
                drawRect(handleColor, Offset(rect.right - handleLength + 2f, rect.top - 2f), Size(handleLength, 4f))
                drawRect(handleColor, Offset(rect.right - 2f, rect.top - 2f), Size(4f, handleLength))
                drawRect(handleColor, Offset(rect.left - 2f, rect.bottom - 2f), Size(handleLength, 4f))
                drawRect(handleColor, Offset(rect.left - 2f, rect.bottom - handleLength + 2f), Size(4f, handleLength))
                drawRect(handleColor, Offset(rect.right - handleLength + 2f, rect.bottom - 2f), Size(handleLength, 4f))
                drawRect(handleColor, Offset(rect.right - 2f, rect.bottom - handleLength + 2f), Size(4f, handleLength))
            }
        }
    }
