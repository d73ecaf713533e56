/*
 * Accepts a String and a nullable String and ignores both.
 */
package com.sydeRo.app.ui.list

/**
 * No-op callback placeholder.
 */
internal object NoOpStringPairHandler : Function2<String, String?, Unit> {
    override fun invoke(
        p1: String,
        p2: String?
    ) {
    }
}
