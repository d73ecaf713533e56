/*
 * Orders MistakeGroup items by updatedAt, largest first; an element that is not a MistakeGroup
 * throws ClassCastException.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeGroup
import kotlin.comparisons.compareValues

internal class MistakeGroupByUpdatedAtDesc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as MistakeGroup).updatedAt, (a as MistakeGroup).updatedAt)
}
