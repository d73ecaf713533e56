/*
 * Sorts ViewerBlock items by sortKey, largest first; an element of another type throws
 * ClassCastException.
 */
package com.sydeRo.app.ui.list

import kotlin.comparisons.compareValues

internal class ViewerBlockBySortKeyDesc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as ViewerBlock).sortKey, (a as ViewerBlock).sortKey)
}
