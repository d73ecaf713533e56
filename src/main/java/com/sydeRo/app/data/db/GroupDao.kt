/*
 * Room access to the groups table: observed (Flow) or one-shot reads sorted newest createdAt
 * first, lookup by id, and insert, update and delete of MistakeGroup rows.
 */
package com.sydeRo.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.sydeRo.app.data.db.entities.MistakeGroup

import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    fun getAllGroups(): Flow<List<MistakeGroup>>

    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    suspend fun getAllGroupsList(): List<MistakeGroup>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM groups WHERE id = :id")
    suspend fun getGroupById(id: Long): MistakeGroup?

    @Insert
    suspend fun insert(group: MistakeGroup): Long

    @Update
    suspend fun update(group: MistakeGroup)

    @Delete
    suspend fun delete(group: MistakeGroup)
}
