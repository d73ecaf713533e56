package com.sydeRo.app.ui.groups

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
