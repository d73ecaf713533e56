/*
 * Room entity for a notification keyed by a string id, with an integer type, title and content.
 */
package com.sydeRo.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * publishedAt has no default and must be supplied, while receivedAt defaults to construction time.
 */
@Entity(tableName = "notifications")
data class Notification(
    @PrimaryKey val id: String,
    val type: Int,
    val title: String,
    val content: String,
    val publishedAt: Long,   // 发布时间戳
    val receivedAt: Long = System.currentTimeMillis()  // 接收时间戳
)
