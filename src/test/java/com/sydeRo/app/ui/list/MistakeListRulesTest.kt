/*
 * Checks the rules the list screen relies on without drawing it. These cover date and tag
 * filtering through emitFilteredMistakes, fuzzy OCR ranking, erasure strokes stored beside an
 * image and remapped by a crop, image merging, and round numbering when a source is reused. Each
 * test works on a fresh app with the real repository and image files under filesDir. Work done by
 * the view model is awaited by running the main looper.
 */
package com.sydeRo.app.ui.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.ErasureStroke
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.awaitMain
import com.sydeRo.app.testing.freshApp
import com.sydeRo.app.ocr.FuzzySearch
import com.sydeRo.app.ui.MainViewModel
import com.sydeRo.app.ui.emitFilteredMistakes
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the list's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MistakeListRulesTest {
    private val app: SydeRoApp = freshApp()

    @get:Rule
    val standIn = StandIn()

    /**
     * Writes a solid blue JPEG of the given size and returns its path.
     */
    private fun image(name: String, w: Int, h: Int): String {
        val f = File(app.filesDir, "$name.jpg")
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(android.graphics.Color.BLUE) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return f.absolutePath
    }

    /**
     * Fails the test unless the condition holds within five seconds of running the main looper.
     */
    private fun waitFor(cond: () -> Boolean) = assertTrue(awaitMain(5_000, cond))

    @Test
    fun dateRangeIsInclusiveAndAppliesOnlyWithBothBoundsTagsFilterWhenGiven() = runBlocking {
        val repo = app.repository
        val a = repo.insertTag(Tag(name = "A")); val b = repo.insertTag(Tag(name = "B"))
        // Four mistakes with tags alternating A, B, A, B; the last one falls in the following
        // month.
        for ((d, t) in listOf("2024-01-01" to a, "2024-01-15" to b, "2024-01-31" to a, "2024-02-01" to b))
            repo.insertMistake(Mistake(imagePath = d, tagId = t, date = d, ocrText = "-"))
        val vm = MainViewModel(app)
        // Runs the filter once: the view model emits into a flow for the given start, end and
        // tags, and the first list is reduced to its sorted dates.
        suspend fun dates(start: String, end: String, tags: Set<Long>?) =
            flow { vm.emitFilteredMistakes(this, Triple(start, end, tags)) }.first().map { it.mistake.date }.sorted()
        // Both bounds are inclusive, so the first and last day of the month are kept and the next
        // month's row is not; an empty tag set filters nothing.
        assertEquals(listOf("2024-01-01", "2024-01-15", "2024-01-31"), dates("2024-01-01", "2024-01-31", emptySet()))
        assertEquals(listOf("2024-01-01", "2024-01-31"), dates("2024-01-01", "2024-01-31", setOf(a)))
        // With the start blank the date range is dropped, so tag B's row from the next month is
        // kept as well.
        assertEquals(listOf("2024-01-15", "2024-02-01"), dates("", "2024-01-31", setOf(b)))
        // Null tags and a blank end give all four rows.
        assertEquals(4, dates("2024-01-01", "", null).size)
    }

    @Test
    fun fuzzySearchRanksExactAboveNoisyAndHonoursThreshold() {
        val texts = listOf("ab,cd", "xxabcdxx", "wxyz", null)
        // The exact substring scores 1 and ranks first, and the comma-broken text scores 0.825.
        // wxyz and the null text are left out. At 0.9 only the exact match passes.
        val ranked = FuzzySearch.searchAndRank("abcd", texts, { it }, 0.7f)
        assertEquals(listOf("xxabcdxx", "ab,cd"), ranked.map { it.first })
        assertEquals(1f, ranked[0].second)
        assertEquals(0.825f, ranked[1].second, 1e-4f)
        assertEquals(listOf("xxabcdxx"), FuzzySearch.searchAndRank("abcd", texts, { it }, 0.9f).map { it.first })
        assertTrue(FuzzySearch.searchAndRank("  ", texts, { it }).isEmpty())
    }

    @Test
    fun erasureStrokesRoundTripApplyAndFollowACrop() {
        val path = image("e", 200, 100)
        // Points and widths are fractions of the image: on 200 by 100, the first stroke runs from
        // x 20 to 80 at y 50, so pixel (50, 50) turns white and (120, 50), between the strokes,
        // does not.
        val strokes = listOf(ErasureStroke(listOf(0.1f to 0.5f, 0.4f to 0.5f), 0.05f), ErasureStroke(listOf(0.8f to 0.5f, 0.9f to 0.5f), 0.05f))
        ErasureData.save(path, ErasureData(strokes))
        assertEquals(strokes, ErasureData.load(path).strokes)
        // Malformed JSON gives an empty stroke list rather than an exception.
        assertTrue(ErasureData.fromJson("not json").strokes.isEmpty())
        val painted = ErasureData.applyErasure(BitmapFactory.decodeFile(path), ErasureData(strokes))
        assertEquals(android.graphics.Color.WHITE, painted.getPixel(50, 50))
        assertTrue(painted.getPixel(120, 50) != android.graphics.Color.WHITE)
        // Cropping to the left half keeps the first stroke, remapped and widened; the second falls outside.
        val erasure = mutableStateOf(ErasureData.load(path))
        // Crops to x 0 to 100 of a 200-wide image, which doubles the x fractions: 0.1 and 0.4
        // become 0.2 and 0.8, and the width 0.05 becomes 0.1. The stroke at 0.8 to 0.9 lies
        // outside the crop and is dropped.
        CropAndSaveAction(path, app, {}, mutableStateOf(true), mutableStateOf(RectF(0f, 0f, 100f, 100f)), mutableStateOf(Size(200f, 100f)),
            erasure, mutableStateOf(false), mutableLongStateOf(0), mutableStateOf(false))()
        assertEquals(100, BitmapFactory.decodeFile(path).width)
        val kept = ErasureData.load(path).strokes.single()
        assertEquals(0.2f, kept.points[0].first, 1e-4f); assertEquals(0.8f, kept.points[1].first, 1e-4f)
        assertEquals(0.1f, kept.strokeWidth, 1e-4f)
        // Saving an empty set removes the erasure file instead of writing one.
        ErasureData.save(path, ErasureData())
        assertFalse(ErasureData.getErasureFile(path).exists())
    }

    @Test
    fun mergeTakesTheWiderWidthAndStacksScaledHeights() {
        // Top (100 by 50) is scaled to the wider 200, making it 100 high, and stacked on bottom's
        // 80; the result overwrites top's file and that path goes to the callback.
        val top = image("top", 100, 50); val bottom = image("bottom", 200, 80)
        var result: String? = null
        mergeImages(app, top, bottom) { result = it }
        assertEquals(top, result)
        val merged = BitmapFactory.decodeFile(top)
        assertEquals(200, merged.width)
        assertEquals(100 + 80, merged.height)
        result = null
        // With the second file missing, result stays null.
        mergeImages(app, top, File(app.filesDir, "missing.jpg").path) { result = it }
        assertEquals(null, result)
    }

    @Test
    fun newSourceStartsAtRoundOneAndEachReuseStartsTheNextRound() {
        val repo = app.repository
        runBlocking { repo.insertMistake(Mistake(imagePath = "p", date = "2024-01-01", ocrText = "-")) }
        fun only(): MistakeWithTag = runBlocking { repo.getAllMistakes().first().single() }
        val vm = MainViewModel(app)
        // A new source starts at round 1; each reuse, single or batch, moves the group's
        // currentRound on by one and stamps it on the mistake.
        vm.addGroupAndLink("练习册", only())
        waitFor { only().group != null }
        assertEquals(1, only().mistake.round)
        vm.reuseGroupAndLink(only().group!!, only())
        waitFor { only().group?.currentRound == 2 }
        assertEquals(2, only().mistake.round)
        vm.reuseGroupAndLinkBatch(only().group!!, listOf(only()))
        waitFor { only().group?.currentRound == 3 }
        assertEquals(3, only().mistake.round)
    }
}
