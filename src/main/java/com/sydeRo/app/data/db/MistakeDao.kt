/*
 * Room queries over the mistakes table. List queries return MistakeWithTag and are marked
 * @Transaction, so the parent rows and their related tag data are read in one transaction. Flow
 * variants re-emit whenever the observed tables change, while suspend variants read once. Every
 * list query sorts by createdAt, newest first.
 */
package com.sydeRo.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeWithTag

import kotlinx.coroutines.flow.Flow

@Dao
interface MistakeDao {
    @Transaction
    @Query("SELECT * FROM mistakes ORDER BY createdAt DESC")
    fun getAllMistakes(): Flow<List<MistakeWithTag>>

    /**
     * BETWEEN includes both ends, so rows dated exactly startDate or endDate are returned.
     */
    @Transaction
    @Query("SELECT * FROM mistakes WHERE date BETWEEN :startDate AND :endDate ORDER BY createdAt DESC")
    fun getMistakesByDateRange(startDate: String, endDate: String): Flow<List<MistakeWithTag>>

    /**
     * Filters on the tagId column only, with no date limit.
     */
    @Transaction
    @Query("SELECT * FROM mistakes WHERE tagId = :tagId ORDER BY createdAt DESC")
    fun getMistakesByTag(tagId: Long): Flow<List<MistakeWithTag>>

    /**
     * Emits a new total each time the mistakes table changes.
     */
    @Query("SELECT COUNT(*) FROM mistakes")
    fun getTotalCount(): Flow<Int>

    /**
     * Counts rows whose tagId equals the argument, so mistakes with a different tagId never add to
     * it.
     */
    @Query("SELECT COUNT(*) FROM mistakes WHERE tagId = :tagId")
    fun getCountByTag(tagId: Long): Flow<Int>

    /**
     * Returns the row id given to the new mistake.
     */
    @Insert
    suspend fun insert(mistake: Mistake): Long

    @Update
    suspend fun update(mistake: Mistake)

    @Delete
    suspend fun delete(mistake: Mistake)

    /**
     * Same filter and ordering as the date-range Flow above, read once.
     */
    @Transaction
    @Query("SELECT * FROM mistakes WHERE date BETWEEN :startDate AND :endDate ORDER BY createdAt DESC")
    suspend fun getMistakesByDateRangeList(startDate: String, endDate: String): List<MistakeWithTag>

    /**
     * Both the tag and the date range must match. The parentheses only group the inclusive
     * BETWEEN.
     */
    @Transaction
    @Query("SELECT * FROM mistakes WHERE tagId = :tagId AND (date BETWEEN :startDate AND :endDate) ORDER BY createdAt DESC")
    suspend fun getMistakesByDateRangeAndTagList(startDate: String, endDate: String, tagId: Long): List<MistakeWithTag>

    /**
     * Observed form of the tag-plus-date query above, with identical filter and order.
     */
    @Transaction
    @Query("SELECT * FROM mistakes WHERE tagId = :tagId AND (date BETWEEN :startDate AND :endDate) ORDER BY createdAt DESC")
    fun getMistakesByDateRangeAndTag(startDate: String, endDate: String, tagId: Long): Flow<List<MistakeWithTag>>

    // ==================== 搜索相关 DAO 方法 ====================

    /** 获取最早的错题日期 */
    @Query("SELECT MIN(date) FROM mistakes")
    suspend fun getOldestDate(): String?

    /** 统计指定日期之前的错题数量 */
    @Query("SELECT COUNT(*) FROM mistakes WHERE date < :beforeDate")
    suspend fun getCountBeforeDate(beforeDate: String): Int

    /** 搜索 ocrText 包含关键词的错题 */
    @Transaction
    @Query("SELECT * FROM mistakes WHERE ocrText LIKE '%' || :keyword || '%' ORDER BY createdAt DESC")
    fun searchByOcrText(keyword: String): Flow<List<MistakeWithTag>>

    /** 获取所有有 ocrText 的错题 */
    @Transaction
    @Query("SELECT * FROM mistakes WHERE ocrText IS NOT NULL AND ocrText != '' ORDER BY createdAt ASC")
    fun getAllWithOcrText(): Flow<List<MistakeWithTag>>

    /** 获取所有 ocrText 为 NULL 或空的错题 */
    @Query("SELECT * FROM mistakes WHERE ocrText IS NULL OR ocrText = ''")
    suspend fun getMistakesWithoutOcr(): List<Mistake>

    /** 更新错题的 OCR 文本 */
    @Query("UPDATE mistakes SET ocrText = :ocrText WHERE id = :id")
    suspend fun updateOcrText(id: Long, ocrText: String)
}
