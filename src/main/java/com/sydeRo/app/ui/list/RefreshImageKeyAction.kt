/*
 * Sets the refresh key to the current epoch milliseconds; two calls in the same millisecond store
 * equal values.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableLongState

internal class RefreshImageKeyAction(
    private val imageRefreshKey: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        imageRefreshKey.longValue = System.currentTimeMillis()
    }
}
