/*
 * Room access to the tags table, read in ascending sortOrder either observed or once, with lookup
 * by id and basic writes. updateSortOrder rewrites just one row, so moving several tags needs one
 * call per tag.
 */
package com.sydeRo.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.sydeRo.app.data.db.entities.Tag

import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {
    @Query("SELECT * FROM tags ORDER BY sortOrder ASC")
    fun getAllTags(): Flow<List<Tag>>

    @Query("SELECT * FROM tags ORDER BY sortOrder ASC")
    suspend fun getAllTagsList(): List<Tag>

    /**
     * Returns null when no tag has this id.
     */
    @Query("SELECT * FROM tags WHERE id = :id")
    suspend fun getTagById(id: Long): Tag?

    @Insert
    suspend fun insert(tag: Tag): Long

    @Update
    suspend fun update(tag: Tag)

    @Delete
    suspend fun delete(tag: Tag)

    @Query("UPDATE tags SET sortOrder = :order WHERE id = :id")
    suspend fun updateSortOrder(id: Long, order: Int)
}
