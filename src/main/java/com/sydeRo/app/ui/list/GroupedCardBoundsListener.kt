/*
 * Records each card's rectangle in root coordinates, keyed by mistake id, into a shared snapshot
 * map every time layout reports its coordinates. Because the map is snapshot state, anything
 * reading it recomposes when a card moves or resizes.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class GroupedCardBoundsListener(
    private val cardBounds: SnapshotStateMap<Long, RectF>,
    private val mistakeId: Long
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        val pos = coords.localToRoot(Offset.Zero)
        // Root coordinates make every card's bounds comparable. Example: pos (10, 200), size
        // 300x80 gives RectF(10, 200, 310, 280).
        cardBounds[mistakeId] = RectF(
            pos.x,
            pos.y,
            pos.x + coords.size.width,
            pos.y + coords.size.height
        )
    }
}
