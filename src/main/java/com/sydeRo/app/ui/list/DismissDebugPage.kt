/*
 * Hides the debug page by setting the Compose flag passed in to false.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissDebugPage(
    private val showDebugPage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showDebugPage.value = false
    }
}
