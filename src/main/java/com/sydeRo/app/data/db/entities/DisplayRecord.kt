/*
 * Room row, keyed by notification id, recording when that notification was shown and its report
 * state.
 */
package com.sydeRo.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "display_records")
data class DisplayRecord(
    @PrimaryKey val notificationId: String,
    val displayedAt: Long,
    val reported: Boolean = false             // 标记是否已上报
)
