/*
 * Orders mistakes by their nested mistake's createdAt, ascending, so the oldest come first.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

class MistakeWithTagByCreatedAt : Comparator<MistakeWithTag> {
    override fun compare(a: MistakeWithTag, b: MistakeWithTag): Int =
        compareValues(a.mistake.createdAt, b.mistake.createdAt)
}
