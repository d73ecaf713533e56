/*
 * Takes a tag string and a MistakeWithTag and discards them, so invoking it changes no state.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * No-op callback placeholder.
 */
internal object NoOpTagHandler : Function2<String, MistakeWithTag, Unit> {
    override fun invoke(
        tag: String,
        mistake: MistakeWithTag
    ) {
    }
}
