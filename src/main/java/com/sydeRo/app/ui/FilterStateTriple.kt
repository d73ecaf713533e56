/*
 * Packs start, end and tag ids into a Triple, unchanged.
 */
package com.sydeRo.app.ui

internal class FilterStateTriple {
    operator fun invoke(
        start: String?,
        end: String?,
        tagIds: Set<Long>
    ): Triple<String?, String?, Set<Long>> {
        return Triple(start, end, tagIds)
    }
}
