/*
 * Takes a tag and a list of MistakeWithTag and does nothing with them, so any list, empty or not,
 * is accepted.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * No-op callback placeholder.
 */
internal object NoOpTagListHandler : Function2<String, List<MistakeWithTag>, Unit> {
    override fun invoke(
        tag: String,
        mistakes: List<MistakeWithTag>
    ) {
    }
}
