/*
 * After each layout, records one card's bounds in root coordinates into a shared map keyed by
 * mistake id, replacing any earlier entry for that id.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class UngroupedCardBoundsListener(
    private val cardBounds: SnapshotStateMap<Long, RectF>,
    private val mistakeId: Long
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // localToRoot maps the card's top-left corner, and size is in pixels, so the RectF is in
        // root pixels.
        val pos = coords.localToRoot(Offset.Zero)
        // Root coordinates make every card's bounds comparable. Example: pos (0, 50), size 200x100
        // gives RectF(0, 50, 200, 150).
        cardBounds[mistakeId] = RectF(
            pos.x,
            pos.y,
            pos.x + coords.size.width,
            pos.y + coords.size.height
        )
    }
}
