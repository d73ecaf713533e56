/*
 * Layout callback that stores the node's top-left corner in root coordinates as two float states.
 * DragSelectHandler adds these to pointer positions before comparing them with card bounds.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class ListRootOffsetReader(
    private val listRootOffsetX: MutableFloatState,
    private val listRootOffsetY: MutableFloatState
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        val pos = coords.localToRoot(Offset.Zero)
        listRootOffsetX.floatValue = pos.x
        listRootOffsetY.floatValue = pos.y
    }
}
