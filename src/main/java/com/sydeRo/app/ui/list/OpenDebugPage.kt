/*
 * Switches from the about page to the debug page by clearing showAboutPage and setting
 * showDebugPage.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class OpenDebugPage(
    private val showAboutPage: MutableState<Boolean>,
    private val showDebugPage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showAboutPage.value = false
        showDebugPage.value = true
    }
}
