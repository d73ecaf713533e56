/*
 * Orders MistakeGroup items with the most recently updated first by comparing b's updatedAt
 * against a's.
 */
package com.sydeRo.app.ui.groups

import com.sydeRo.app.data.db.entities.MistakeGroup

public class SortedByUpdatedAtDescending<T : Any> : Comparator<T> {
    public override fun compare(a: T, b: T): Int = compareValues((b as MistakeGroup).updatedAt, (a as MistakeGroup).updatedAt)
}
