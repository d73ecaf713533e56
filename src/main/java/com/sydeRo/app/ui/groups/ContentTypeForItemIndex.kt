/*
 * Looks up an item by index and returns its content type.
 */
package com.sydeRo.app.ui.groups

internal class ContentTypeForItemIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
