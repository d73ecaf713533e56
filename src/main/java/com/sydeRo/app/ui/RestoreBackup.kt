/*
 * Restores a backup from a content URI, then reopens the restored database read-only to count rows
 * in the mistakes table and find their earliest and latest dates. It reports that summary through
 * the activation service, then switches to the main thread to signal success or failure, passing
 * along the restoring flag.
 */
package com.sydeRo.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.export.BackupUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
    context: Context,
    uri: Uri,
    activationService: ActivationService,
    isRestoring: MutableState<Boolean>
) {
    try {
        // A null stream returns without calling either callback, so this function leaves
        // isRestoring unchanged.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        BackupUtil(context).restore(inputStream)
        inputStream.close()

        // Read summary statistics from the restored database for reporting
        val dbFile = context.getDatabasePath("mistake_note_db")
        val db = android.database.sqlite.SQLiteDatabase.openDatabase(
            dbFile.path, null,
            android.database.sqlite.SQLiteDatabase.OPEN_READONLY
        )
        var restoredCount = 0
        var minDate = ""
        var maxDate = ""
        // Query failures are swallowed, so a successful restore still reports, with count 0 and
        // empty dates.
        try {
            db.rawQuery("SELECT COUNT(*) FROM mistakes", null).use { c ->
                if (c.moveToFirst()) restoredCount = c.getInt(0)
            }
            db.rawQuery("SELECT MIN(date), MAX(date) FROM mistakes", null).use { c ->
                if (c.moveToFirst()) {
                    minDate = c.getString(0) ?: ""
                    maxDate = c.getString(1) ?: ""
                }
            }
            db.close()
        } catch (ignored: Exception) { try { db.close() } catch (closeError: Exception) {} }

        // For example, 12 rows give "count:12 range:" followed by the minimum and maximum dates
        // joined by a tilde.
        val detail = "count:$restoredCount range:$minDate~$maxDate"
        activationService.reportEvent("restore", detail)
        withContext(Dispatchers.Main) { onRestoreSucceeded(context, isRestoring) }
    } catch (e: Exception) {
        // Exceptions from restoring, opening the database or reporting all reach the failure
        // callback.
        withContext(Dispatchers.Main) { onRestoreFailed(context, e, isRestoring) }
    }
}
