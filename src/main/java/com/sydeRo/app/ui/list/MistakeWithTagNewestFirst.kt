/*
 * Gives the same ordering as MistakeWithTagByCreatedAtDesc: b's createdAt is compared against a's,
 * so later items sort first.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlin.comparisons.compareValues

internal class MistakeWithTagNewestFirst<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as MistakeWithTag).mistake.createdAt, (a as MistakeWithTag).mistake.createdAt)
}
