package com.sydeRo.app.export

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.resetSingletons
import com.sydeRo.app.ui.list.restoreBackup
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The database and the task manager are process-wide; each test gets its own app. */
/** Jobs 10–12: PDF export, review-book tasks, backup and restore. */
@RunWith(RobolectricTestRunner::class)
class PdfAndBackupTest {
    // reportEvent (restore) talks to the stand-in server only.
    @get:Rule val standIn = StandIn()
    private val app: SydeRoApp = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = resetSingletons()

    @After fun tearDown() = resetSingletons()


    private fun image(name: String, color: Int): File {
        val bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(color); drawText("12+7=19", 20f, 100f, Paint().apply { textSize = 40f }) }
        val f = File(app.filesDir, "images/2025-01/$name").apply { parentFile!!.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return f
    }

    private fun twoMistakesInDb(): List<File> = runBlocking {
        val tagId = app.repository.insertTag(Tag(name = "数学"))
        listOf(image("a.jpg", Color.YELLOW), image("b.jpg", Color.CYAN)).onEachIndexed { i, f ->
            app.repository.insertMistake(Mistake(imagePath = f.absolutePath, tagId = tagId, date = "2025-01-0${i + 1}", note = "n$i"))
        }
    }

    /** Checks the header, the page count and that every xref offset points at its object. */
    private fun assertValidPdf(file: File, pages: Int) {
        val text = String(file.readBytes(), Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-1.4") && text.trimEnd().endsWith("%%EOF"))
        assertTrue(text.contains("/Type /Pages /Kids") && text.contains("/Count $pages >>"))
        assertEquals(pages, Regex("/Type /Page /Parent").findAll(text).count())
        val xref = text.substringAfterLast("startxref\n").lines().first().toInt()
        assertTrue(text.startsWith("xref", xref))
        val offsets = text.substring(xref).lines().drop(3).take(pages * 3 + 2).map { it.substring(0, 10).toInt() }
        offsets.forEachIndexed { i, o -> assertTrue(text.startsWith("${i + 1} 0 obj", o)) }
    }

    @Test fun exportOfTwoMistakesIsAPdfWithTheirPagesAndIsCachedByContent() {
        val tag = Tag(id = 1, name = "数学")
        val items = listOf(image("a.jpg", Color.YELLOW), image("b.jpg", Color.CYAN)).mapIndexed { i, f ->
            MistakeWithTag(Mistake(id = i + 1L, imagePath = f.absolutePath, tagId = 1, date = "2025-01-0${i + 1}", note = "笔记$i"), tag, null)
        }
        val pdf = File(PdfExporter.export(app, items, "2025-01-01", "2025-01-02", false))
        assertTrue(pdf.name.startsWith("数学_20250101-20250102_"))
        assertValidPdf(pdf, 2)

        // Same content: the same file comes back untouched; other content: a new file.
        pdf.setLastModified(1000L)
        assertEquals(pdf.absolutePath, PdfExporter.export(app, items, "2025-01-01", "2025-01-02", false))
        assertEquals(1000L, pdf.lastModified())
        val changed = items.mapIndexed { i, m -> if (i == 0) m.copy(mistake = m.mistake.copy(note = "改")) else m }
        assertNotEquals(pdf.absolutePath, PdfExporter.export(app, changed, "2025-01-01", "2025-01-02", false))
    }

    @Test fun exportSeesRenamedTagsKeepsSlashedTagNamesInItsFolderAndWritesAsciiOffsets() {
        val tag = Tag(id = 1, name = "数学")
        val items = listOf(MistakeWithTag(Mistake(id = 1, imagePath = image("a.jpg", Color.YELLOW).absolutePath, tagId = 1, date = "2025-01-01"), tag, null))
        val generator = PdfGenerator(app)
        // The file name leaves the tags out here, so only the content hash tells the two apart.
        val before = generator.generate(items, "2025-01-01", "2025-01-01")
        assertNotEquals(before, generator.generate(items.map { it.copy(tag = tag.copy(name = "代数")) }, "2025-01-01", "2025-01-01"))

        val slashed = File(generator.generate(items, "2025-01-01", "2025-01-01", tagNames = listOf("数学/物理")))
        assertEquals(File(app.filesDir, "pdf"), slashed.parentFile)
        assertValidPdf(slashed, 1)

        val locale = Locale.getDefault()
        Locale.setDefault(Locale("ar", "EG"))
        val arabic = try { File(generator.generate(items, "2025-01-01", "2025-01-01", includeNotes = false)) } finally { Locale.setDefault(locale) }
        assertValidPdf(arabic, 1)
    }

    @Test fun reviewBookTaskCompletesAndItsFileIsDeleted() = runBlocking {
        twoMistakesInDb()
        val manager = PdfTaskManager.getInstance(app)
        val task = PdfTask(type = PdfTask.TaskType.REVIEW_EXERCISE, displayName = "全部 练习", startDate = "2025-01-01", endDate = "2025-01-31", applyErasure = true)
        manager.submit(task)
        val done = withTimeout(60_000) {
            manager.tasksFlow.first { l -> l.any { it.id == task.id && it.status >= PdfTask.TaskStatus.COMPLETED } }
        }.first { it.id == task.id }
        assertEquals(PdfTask.TaskStatus.COMPLETED, done.status)
        val file = File(done.resultPath!!)
        assertEquals(File(app.filesDir, "review_books"), file.parentFile)
        assertValidPdf(file, 2)
        assertTrue(manager.getStorageUsage() >= file.length())

        val freed = LongArray(1)
        assertTrue(manager.deletePdfFile(task.id, freed))
        assertFalse(file.exists())
        assertTrue(freed[0] >= file.length())
        assertTrue(manager.getAllTasks().none { it.id == task.id })
    }

    @Test fun backupThenRestoreIntoAFreshAppBringsBackRowsAndImages() {
        val images = twoMistakesInDb()
        val bytes = images.map { it.readBytes() }
        val zip = File(app.cacheDir, "backup.zip")
        repeat(2) { BackupUtil(app).backup() }
        // An edit after an unchanged backup is in the next one.
        runBlocking { app.repository.getAllMistakes().first().forEach { app.repository.updateMistake(it.mistake.copy(note = it.mistake.note + "改")) } }
        File(BackupUtil(app).backup()).copyTo(zip)

        // A fresh install: no database, no images.
        resetSingletons()
        app.getDatabasePath("mistake_note_db").parentFile!!.deleteRecursively()
        File(app.filesDir, "images").deleteRecursively()

        val job = CoroutineScope(Dispatchers.IO).launch { restoreBackup(app, Uri.fromFile(zip), app.activationService) }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("恢复成功，请重启应用", ShadowToast.getTextOfLatestToast())

        images.forEachIndexed { i, f -> assertArrayEquals(bytes[i], f.readBytes()) }
        SQLiteDatabase.openDatabase(app.getDatabasePath("mistake_note_db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT imagePath, note FROM mistakes ORDER BY date", null).use { c ->
                assertEquals(2, c.count)
                c.moveToFirst(); assertEquals(images[0].absolutePath, c.getString(0)); assertEquals("n0改", c.getString(1))
            }
        }
    }

    @Test fun restoreSkipsEntriesOutsideItsFolders() {
        val dataDir = File(app.applicationInfo.dataDir)
        val zip = File(app.cacheDir, "evil.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for (name in listOf("db/../evil_db", "images/filesDir/../../../evil_img", "prefs/../evil_pref.xml", "images/filesDir/images/ok.jpg")) {
                z.putNextEntry(ZipEntry(name)); z.write(byteArrayOf(1, 2, 3)); z.closeEntry()
            }
        }
        zip.inputStream().use { BackupUtil(app).restore(it) }
        assertFalse(File(dataDir, "evil_db").exists())
        assertFalse(File(dataDir.parentFile, "evil_img").exists())
        assertFalse(File(dataDir, "evil_pref.xml").exists())
        assertTrue(File(app.filesDir, "images/ok.jpg").exists())
    }
}
