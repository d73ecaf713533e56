/*
 * Closes the background setting and adds one to bgRefreshKey. Anything keyed on that counter then
 * sees a new value, for example 4 becoming 5.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class RefreshBackgroundSetting(
    private val showBackgroundSetting: MutableState<Boolean>,
    private val bgRefreshKey: MutableLongState
) : Function0<Unit> {
    override fun invoke() {
        showBackgroundSetting.value = false
        bgRefreshKey.longValue = bgRefreshKey.longValue + 1L
    }
}
