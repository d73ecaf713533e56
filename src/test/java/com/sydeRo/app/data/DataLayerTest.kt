package com.sydeRo.app.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.sydeRo.app.data.db.entities.DisplayRecord
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.testing.awaitMain
import com.sydeRo.app.testing.freshApp
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = freshApp()
    private val repo = app.repository

    @Test
    fun newDatabaseHasTheThreeSeedTags() = runBlocking {
        assertEquals(listOf("政治", "英语", "数学"), repo.getAllTagsList().map { it.name })
    }

    @Test
    fun ocrServiceStoresTheTextReadFromTheImage() = runBlocking {
        val bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("hello world", 40f, 130f, Paint().apply { color = Color.BLACK; textSize = 80f; isAntiAlias = true })
        }
        val file = File(app.filesDir, "drawn.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val id = repo.insertMistake(Mistake(imagePath = file.path, tagId = 1, date = "2026-01-01"))

        app.ocrService.enqueue(id, file.path)

        assertTrue(awaitMain { runBlocking { repo.getMistakesWithoutOcr().isEmpty() } })
        val text = repo.getAllWithOcrText().first().single().mistake.ocrText!!
        assertTrue(text, text.lowercase().contains("hello world"))
    }

    @Test
    fun dateRangeAndOcrQueriesIncludeAndExcludeTheRightRows() = runBlocking {
        repo.insertMistake(Mistake(imagePath = "a", tagId = 1, date = "2026-01-01", ocrText = "x"))
        repo.insertMistake(Mistake(imagePath = "b", tagId = 2, date = "2026-01-05", ocrText = ""))
        repo.insertMistake(Mistake(imagePath = "c", tagId = 1, date = "2026-01-09"))

        assertEquals(listOf("b", "a"), repo.getMistakesByDateRangeList("2026-01-01", "2026-01-05").map { it.mistake.imagePath })
        assertEquals(listOf("c", "a"), repo.getMistakesByDateRangeAndTagList("2026-01-01", "2026-01-09", 1).map { it.mistake.imagePath })
        assertEquals(listOf("a"), repo.getAllWithOcrText().first().map { it.mistake.imagePath })
        assertEquals(setOf("b", "c"), repo.getMistakesWithoutOcr().map { it.imagePath }.toSet())
        assertEquals("2026-01-01", repo.getOldestMistakeDate())
    }

    @Test
    fun unreadCountFollowsDisplayRecordsAndTrimKeepsTheNewestHundred() = runBlocking {
        val dao = app.database.notificationDao()
        dao.insertNotifications((1..130).map { Notification("n$it", 0, "t$it", "c", publishedAt = it.toLong()) })
        (1..130).forEach { dao.insertDisplayRecord(DisplayRecord("n$it", displayedAt = it.toLong())) }
        assertEquals(0, dao.getUnreadCount().first())

        dao.trimDisplayRecords()

        assertEquals(100, dao.getDisplayRecordCount())
        assertEquals((1..30).map { "n$it" }.toSet(), dao.getUnreadNotificationIds().toSet())
        assertEquals(30, dao.getUnreadCount().first())
    }
}
