/*
 * Room entity for a named tag with a color string and a sort position.
 */
package com.sydeRo.app.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * sortOrder defaults to 0, so new tags tie until reordered; an id of 0 lets Room generate the key.
 */
@Entity(tableName = "tags")
data class Tag(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val color: String = "#4CAF50",
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
