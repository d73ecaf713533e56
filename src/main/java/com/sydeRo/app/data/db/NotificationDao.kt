/*
 * Stores fetched notifications and a record of which ones were displayed. A notification counts as
 * unread as long as no display record carries its id. Records start unreported, are marked
 * reported by id, and are capped at 100.
 */
package com.sydeRo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.sydeRo.app.data.db.entities.DisplayRecord
import com.sydeRo.app.data.db.entities.Notification

import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {

    // ---- Notification CRUD ----

    @Query("SELECT * FROM notifications ORDER BY publishedAt DESC")
    fun getAllNotifications(): Flow<List<Notification>>

    /**
     * NOT IN is not disturbed by NULLs here because notificationId is declared NOT NULL.
     */
    @Query("SELECT COUNT(*) FROM notifications n WHERE n.id NOT IN (SELECT notificationId FROM display_records)")
    fun getUnreadCount(): Flow<Int>

    /**
     * IGNORE keeps an already-stored row, so re-fetched notifications never overwrite existing
     * ones.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNotifications(notifications: List<Notification>)

    @Query("SELECT id FROM notifications WHERE id NOT IN (SELECT notificationId FROM display_records)")
    suspend fun getUnreadNotificationIds(): List<String>

    // ---- DisplayRecord ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDisplayRecord(record: DisplayRecord)

    /**
     * Records not yet flagged by markReported.
     */
    @Query("SELECT * FROM display_records WHERE reported = 0")
    suspend fun getUnreportedRecords(): List<DisplayRecord>

    /**
     * notificationId is the primary key, so there is at most one match anyway.
     */
    @Query("SELECT * FROM display_records WHERE notificationId = :notificationId LIMIT 1")
    suspend fun getDisplayRecord(notificationId: String): DisplayRecord?

    @Query("UPDATE display_records SET reported = 1 WHERE notificationId IN (:ids)")
    suspend fun markReported(ids: List<String>)

    @Query("SELECT COUNT(*) FROM display_records")
    suspend fun getDisplayRecordCount(): Int

    /**
     * Deletes the count rows with the smallest displayedAt. Ties are cut arbitrarily.
     */
    @Query("DELETE FROM display_records WHERE notificationId IN (SELECT notificationId FROM display_records ORDER BY displayedAt ASC LIMIT :count)")
    suspend fun deleteOldestRecords(count: Int)

    /**
     * Count and delete run in one transaction. With 130 records, the 30 oldest go. With 100 or
     * fewer, nothing is deleted.
     */
    @Transaction
    suspend fun trimDisplayRecords() {
        val count = getDisplayRecordCount()
        if (count > 100) {
            deleteOldestRecords(count - 100)
        }
    }
}
