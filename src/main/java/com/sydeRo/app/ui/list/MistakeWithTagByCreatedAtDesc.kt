/*
 * Orders MistakeWithTag items by mistake.createdAt, largest first, because b's value is passed to
 * compareValues before a's.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlin.comparisons.compareValues

internal class MistakeWithTagByCreatedAtDesc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as MistakeWithTag).mistake.createdAt, (a as MistakeWithTag).mistake.createdAt)
}
