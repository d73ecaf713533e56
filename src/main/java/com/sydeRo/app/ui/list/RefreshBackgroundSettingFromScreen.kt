/*
 * Has the same effect as RefreshBackgroundSetting: it hides the background setting and bumps
 * bgRefreshKey by one, for example from 0 to 1.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class RefreshBackgroundSettingFromScreen(
    private val showBackgroundSetting: MutableState<Boolean>,
    private val bgRefreshKey: MutableLongState
) : Function0<Unit> {
    override fun invoke() {
        showBackgroundSetting.value = false
        bgRefreshKey.longValue = bgRefreshKey.longValue + 1L
    }
}
