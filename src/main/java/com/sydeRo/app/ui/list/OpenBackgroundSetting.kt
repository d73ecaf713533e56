/*
 * Switches from the about page to the background setting: it clears showAboutPage, then sets
 * showBackgroundSetting.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class OpenBackgroundSetting(
    private val showAboutPage: MutableState<Boolean>,
    private val showBackgroundSetting: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showAboutPage.value = false
        showBackgroundSetting.value = true
    }
}
