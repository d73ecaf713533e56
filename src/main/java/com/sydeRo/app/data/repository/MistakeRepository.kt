/*
 * Exposes the app's tags, groups and mistake records as one facade over three DAOs, and each
 * method hands its arguments to a single DAO call. Reads come in two forms: Flow-returning queries
 * for observers, and suspend functions returning one-time lists. The only added logic is
 * searchMistakesByOcr, which passes the stream of mistakes that have OCR text, with the keyword,
 * to KeywordMistakeFlow.
 */
package com.sydeRo.app.data.repository

import com.sydeRo.app.data.db.GroupDao
import com.sydeRo.app.data.db.MistakeDao
import com.sydeRo.app.data.db.TagDao
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.ui.KeywordMistakeFlow
import kotlinx.coroutines.flow.Flow

/**
 * Holds no state of its own beyond the three DAO references.
 */
class MistakeRepository(
    private val mistakeDao: MistakeDao,
    private val tagDao: TagDao,
    private val groupDao: GroupDao
) {
    // --- Tags ---
    fun getAllTags(): Flow<List<Tag>> = tagDao.getAllTags()
    /**
     * One-time list of all tags, as opposed to getAllTags, which keeps emitting.
     */
    suspend fun getAllTagsList(): List<Tag> = tagDao.getAllTagsList()
    /**
     * Returns whatever Long the tag DAO's insert gives back.
     */
    suspend fun insertTag(tag: Tag): Long = tagDao.insert(tag)
    suspend fun updateTag(tag: Tag) = tagDao.update(tag)
    suspend fun deleteTag(tag: Tag) = tagDao.delete(tag)

    // --- Groups ---
    fun getAllGroups(): Flow<List<MistakeGroup>> = groupDao.getAllGroups()
    suspend fun insertGroup(group: MistakeGroup): Long = groupDao.insert(group)
    suspend fun updateGroup(group: MistakeGroup) = groupDao.update(group)
    suspend fun deleteGroup(group: MistakeGroup) = groupDao.delete(group)

    // --- Mistakes ---
    fun getAllMistakes(): Flow<List<MistakeWithTag>> = mistakeDao.getAllMistakes()

    /**
     * The date bounds are plain Strings passed through unchanged, so callers must use the same
     * date format the DAO query compares against.
     */
    fun getMistakesByDateRange(startDate: String, endDate: String): Flow<List<MistakeWithTag>> =
        mistakeDao.getMistakesByDateRange(startDate, endDate)

    fun getMistakesByDateRangeAndTag(
        startDate: String,
        endDate: String,
        tagId: Long
    ): Flow<List<MistakeWithTag>> =
        mistakeDao.getMistakesByDateRangeAndTag(startDate, endDate, tagId)

    fun getMistakesByTag(tagId: Long): Flow<List<MistakeWithTag>> =
        mistakeDao.getMistakesByTag(tagId)

    /**
     * Suspend counterparts of the Flow date queries for callers that need a single result, not
     * updates.
     */
    suspend fun getMistakesByDateRangeList(startDate: String, endDate: String): List<MistakeWithTag> =
        mistakeDao.getMistakesByDateRangeList(startDate, endDate)

    suspend fun getMistakesByDateRangeAndTagList(
        startDate: String,
        endDate: String,
        tagId: Long
    ): List<MistakeWithTag> =
        mistakeDao.getMistakesByDateRangeAndTagList(startDate, endDate, tagId)

    // --- OCR Search ---
    fun searchByOcrText(keyword: String): Flow<List<MistakeWithTag>> =
        mistakeDao.searchByOcrText(keyword)

    /**
     * Source stream that searchMistakesByOcr ranks; it is collected only when that Flow is.
     */
    fun getAllWithOcrText(): Flow<List<MistakeWithTag>> = mistakeDao.getAllWithOcrText()

    /** Fuzzy-ranked matches of keyword among the mistakes that have OCR text. */
    fun searchMistakesByOcr(keyword: String): Flow<List<MistakeWithTag>> =
        KeywordMistakeFlow(getAllWithOcrText(), keyword)

    /**
     * Writes OCR text for one mistake by id rather than updating the whole entity.
     */
    suspend fun updateOcrText(id: Long, ocrText: String) =
        mistakeDao.updateOcrText(id, ocrText)

    suspend fun getMistakesWithoutOcr(): List<Mistake> =
        mistakeDao.getMistakesWithoutOcr()

    suspend fun insertMistake(mistake: Mistake): Long = mistakeDao.insert(mistake)
    suspend fun updateMistake(mistake: Mistake) = mistakeDao.update(mistake)
    suspend fun deleteMistake(mistake: Mistake) = mistakeDao.delete(mistake)

    fun getTotalCount(): Flow<Int> = mistakeDao.getTotalCount()
    /**
     * Nullable, so callers must handle a null result.
     */
    suspend fun getOldestMistakeDate(): String? = mistakeDao.getOldestDate()
}
