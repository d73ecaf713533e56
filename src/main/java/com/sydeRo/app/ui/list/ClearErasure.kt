/*
 * Resets the erasure strokes to an empty ErasureData and saves that empty state under the current
 * path.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import com.sydeRo.app.data.ErasureData

internal class ClearErasure(private val currentPath: String, private val erasureData: MutableState<ErasureData>) : () -> Unit {
    override fun invoke() { erasureData.value = ErasureData(); ErasureData.save(currentPath, erasureData.value) }
}
