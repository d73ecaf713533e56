/*
 * Room entity for one saved mistake: an image path plus optional tag, group, note and OCR text,
 * held in table mistakes.
 */
package com.sydeRo.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert; tagId and groupId are plain nullable ids with no
 * foreign keys declared.
 */
@Entity(tableName = "mistakes")
data class Mistake(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val imagePath: String,
    val tagId: Long? = null,
    val groupId: Long? = null,
    val date: String,
    val note: String? = null,
    val ocrText: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val round: Int = 1                        // 当前错误所在的阶段,默认为1
)
