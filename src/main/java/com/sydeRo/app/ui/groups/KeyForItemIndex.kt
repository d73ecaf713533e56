/*
 * Returns the key of the item at the given list index.
 */
package com.sydeRo.app.ui.groups

internal class KeyForItemIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
