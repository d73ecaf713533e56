/*
 * Sorts DisplayBlocks largest sortKey first by swapping compareValues' arguments.
 */
package com.sydeRo.app.ui.list

class DisplayBlockBySortKeyDesc : Comparator<DisplayBlock> {
    override fun compare(a: DisplayBlock, b: DisplayBlock): Int =
        compareValues(b.sortKey, a.sortKey)
}
