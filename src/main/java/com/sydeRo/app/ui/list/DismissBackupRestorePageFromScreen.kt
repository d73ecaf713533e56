/*
 * Has the same effect as DismissBackupRestorePage: it writes false to the backup and restore flag
 * passed in.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissBackupRestorePageFromScreen(
    private val showBackupRestorePage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showBackupRestorePage.value = false
    }
}
