package com.sydeRo.app.ui.groups

/**
 * Returns null for every item, so all items share one content type.
 */
internal object NullItemContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
