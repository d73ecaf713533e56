/*
 * Writes false to the debug page flag, exactly as DismissDebugPage does.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissDebugPageFromScreen(
    private val showDebugPage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showDebugPage.value = false
    }
}
