/*
 * Layout callback that writes the pixel height of the node it is attached to into a float state
 * each time it is called.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates

/** 读取视口高度 */
private class ViewportHeightReader(
    private val viewportHeight: MutableFloatState
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        viewportHeight.floatValue = coords.size.height.toFloat()
    }
}
