/*
 * Gives an offset lambda a vertical-only pixel offset. The float is cut toward zero and the
 * density is ignored.
 */
package com.sydeRo.app.ui.list

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class DisplayYOffset(
    private val displayY: Float
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(0, displayY.toInt())
    }
}
