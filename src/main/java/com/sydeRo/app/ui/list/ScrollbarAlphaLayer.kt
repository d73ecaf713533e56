/*
 * Sets a graphics layer's alpha to the shared scrollbar alpha times 0.9, so a fully shown
 * scrollbar draws at 90 percent opacity.
 */
package com.sydeRo.app.ui.list

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ScrollbarAlphaLayer(
    private val scrollbarAlpha: androidx.compose.runtime.State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = scrollbarAlpha.value * 0.9f
    }
}
