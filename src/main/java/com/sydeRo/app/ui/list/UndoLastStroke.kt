/*
 * Removes the most recent erasure stroke and saves the shorter list under the current path. With
 * no strokes, it changes and saves nothing.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import com.sydeRo.app.data.ErasureData

internal class UndoLastStroke(private val currentPath: String, private val erasureData: MutableState<ErasureData>) : () -> Unit {
    override fun invoke() { if (erasureData.value.strokes.isNotEmpty()) { erasureData.value = erasureData.value.copy(erasureData.value.strokes.dropLast(1)); ErasureData.save(currentPath, erasureData.value) } }
}
