/*
 * Hides the backup and restore page by writing false to the Compose flag passed in.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissBackupRestorePage(
    private val showBackupRestorePage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showBackupRestorePage.value = false
    }
}
