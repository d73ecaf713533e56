/*
 * Room entity for a named group of mistakes in table groups, with timestamps and a stage counter.
 */
package com.sydeRo.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Both timestamps default to construction time, so copy() keeps the old updatedAt unless it is
 * passed explicitly.
 */
@Entity(tableName = "groups")
data class MistakeGroup(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val description: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val currentRound: Int = 1                 // 当前阶段,默认为1
)
