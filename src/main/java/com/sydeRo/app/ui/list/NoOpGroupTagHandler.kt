/*
 * A Function2 over a group and a mistake whose invoke does nothing, for call sites that need such
 * a handler but take no action.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * No-op callback placeholder.
 */
internal object NoOpGroupTagHandler : Function2<MistakeGroup, MistakeWithTag, Unit> {
    override fun invoke(
        group: MistakeGroup,
        mistake: MistakeWithTag
    ) {
    }
}
