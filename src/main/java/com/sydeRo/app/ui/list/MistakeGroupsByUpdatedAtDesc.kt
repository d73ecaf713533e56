/*
 * Orders groups most recently updated first by comparing b's updatedAt against a's.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeGroup

class MistakeGroupsByUpdatedAtDesc : Comparator<MistakeGroup> {
    override fun compare(a: MistakeGroup, b: MistakeGroup): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
