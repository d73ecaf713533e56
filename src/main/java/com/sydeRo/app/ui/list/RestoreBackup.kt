/*
 * Restores a backup from a URI, reads the restored table's row count and date range, reports them
 * as a restore event, then toasts the result on the main thread. A failure in restore or in
 * reporting shows a failure toast; a failed restore skips reporting.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.export.BackupUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(context: Context, uri: Uri, activationService: ActivationService) {
    // Extract stats while db is open, then close immediately
    val (restoredCount, minDate, maxDate) = try {
        // A null stream returns silently, with no toast.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        BackupUtil(context).restore(inputStream)
        inputStream.close()
        // Open DB to read stats, then close
        val db = SQLiteDatabase.openDatabase(
            context.getDatabasePath("mistake_note_db").path,
            null,
            SQLiteDatabase.OPEN_READONLY
        )
        // Defaults survive a failed query; an empty table gives 0 and empty dates, since MIN and
        // MAX return null.
        var count = 0; var mn = ""; var mx = ""
        try {
            db.rawQuery("SELECT COUNT(*) FROM mistakes", null).use { c -> if (c.moveToFirst()) count = c.getInt(0) }
            db.rawQuery("SELECT MIN(date), MAX(date) FROM mistakes", null).use { c ->
                if (c.moveToFirst()) { mn = c.getString(0) ?: ""; mx = c.getString(1) ?: "" }
            }
            db.close()
        } catch (_: Exception) {
            // Stats are optional; make sure the database is closed anyway
            try { db.close() } catch (_: Exception) {}
        }
        Triple(count, mn, mx)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showRestoreFailureToast(context, e) }
        return
    }
    try {
        // Event text holds the count and date range; with empty dates the range is just a tilde.
        activationService.reportEvent("restore", "数量:$restoredCount 日期:$minDate~$maxDate")
        withContext(Dispatchers.Main) { showRestoreSuccessToast(context) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showRestoreFailureToast(context, e) }
    }
}
