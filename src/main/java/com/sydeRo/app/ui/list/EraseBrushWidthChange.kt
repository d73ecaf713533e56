/*
 * Writes each width it receives into the shared float state, replacing the previous value.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableFloatState

internal class EraseBrushWidthChange(private val eraseBrushWidth: MutableFloatState) : (Float) -> Unit {
    override fun invoke(width: Float) { eraseBrushWidth.floatValue = width }
}
