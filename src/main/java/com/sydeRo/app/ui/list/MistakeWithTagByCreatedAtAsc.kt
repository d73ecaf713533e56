/*
 * Orders MistakeWithTag items by their mistake's createdAt, smallest first; an element of any
 * other type throws ClassCastException.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlin.comparisons.compareValues

internal class MistakeWithTagByCreatedAtAsc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((a as MistakeWithTag).mistake.createdAt, (b as MistakeWithTag).mistake.createdAt)
}
