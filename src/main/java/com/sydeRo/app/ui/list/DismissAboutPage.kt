/*
 * Hides the about page by writing false to the Compose flag passed in.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissAboutPage(
    private val showAboutPage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showAboutPage.value = false
    }
}
