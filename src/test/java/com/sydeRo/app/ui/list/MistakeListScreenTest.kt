/*
 * Drives MistakeListScreen end to end with the real MainViewModel and database, through Host,
 * which feeds each parameter from the view model. Tests insert tags and mistakes with real JPEG
 * files through the repository and open the screen with show. They then act on semantics nodes and
 * wait for text to appear or for the database to change. Every wait idles the main looper, because
 * the view model's coroutines resume there. The rule chain starts StandIn, registers
 * ComponentActivity, and only then lets the compose rule launch the activity.
 */
package com.sydeRo.app.ui.list

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.export.PdfTask
import com.sydeRo.app.export.PdfTaskManager
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.freshApp
import com.sydeRo.app.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The list screen's jobs, driven through MistakeListScreen with the real view model and database. */
@RunWith(RobolectricTestRunner::class)
class MistakeListScreenTest {
    /**
     * Built with the instance, before any rule runs, so the singletons are dropped before StandIn
     * and the activity start.
     */
    private val app: SydeRoApp = freshApp()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIn()).around(object : TestWatcher() {
        // starting runs before the inner compose rule launches ComponentActivity, so the
        // registration is in place for that launch.
        override fun starting(description: Description) {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val repo get() = app.repository

    /**
     * Writes a solid JPEG under filesDir/images, creating the folder first, and returns its
     * absolute path.
     */
    private fun image(name: String, w: Int, h: Int, color: Int): String {
        val f = File(app.filesDir, "images/$name.jpg").apply { parentFile!!.mkdirs() }
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(b).drawColor(color)
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return f.absolutePath
    }

    /**
     * The file name joins date and at, so mistakes on the same day get separate pictures, and
     * createdAt of 1000 + at orders them by at.
     */
    private fun add(date: String, tagId: Long, ocr: String = "-", w: Int = 300, h: Int = 400, at: Long = 0): Long = runBlocking {
        repo.insertMistake(Mistake(imagePath = image("m$date$at", w, h, 0xFF3366CC.toInt()), tagId = tagId, date = date, ocrText = ocr, createdAt = 1_000 + at))
    }

    private fun tag(name: String) = runBlocking { repo.insertTag(Tag(name = name)) }
    /**
     * A snapshot: the first list the repository's flow emits.
     */
    private fun all() = runBlocking { repo.getAllMistakes().first() }

    /**
     * Each call makes a new view model and shows it through Host.
     */
    private fun show(): MainViewModel {
        val vm = MainViewModel(app)
        compose.setContent { Host(vm) }
        return vm
    }

    // The list destination's wiring: each parameter fed from the view model that does its work.
    @Composable
    private fun Host(vm: MainViewModel) {
        val mistakes by vm.filteredMistakes.collectAsState()
        val tags by vm.tags.collectAsState()
        val groups by vm.groups.collectAsState()
        val allMistakes by vm.allMistakes.collectAsState()
        val start by vm.startDate.collectAsState()
        val end by vm.endDate.collectAsState()
        val selected by vm.selectedTagIds.collectAsState()
        val keyword by vm.searchKeyword.collectAsState()
        val results by vm.searchResults.collectAsState()
        // Multi-select state lives here in the host rather than in the view model, and reaches the
        // screen as a getter and a setter.
        var multi by remember { mutableStateOf(false) }
        MistakeListScreen(
            mistakes, tags, start, end, selected, vm::setStartDate, vm::setEndDate, vm::toggleTagSelection,
            vm::clearTagSelection, { vm.exportPdf() }, vm::deleteMistake,
            onChangeTag = vm::changeMistakeTag, onSetSource = vm::changeMistakeGroup,
            onCreateSourceAndLink = vm::addGroupAndLink, onCreateSourceAndLinkBatch = vm::addGroupAndLinkBatch,
            onReuseSourceAndLink = vm::reuseGroupAndLink, onReuseSourceAndLinkBatch = vm::reuseGroupAndLinkBatch,
            groups = groups, onBatchDelete = vm::batchDeleteMistakes, onBatchChangeTag = vm::batchChangeMistakeTag,
            onBatchSetSource = vm::batchChangeMistakeGroup, allMistakes = allMistakes,
            multiSelectModeState = { multi }, setMultiSelectMode = { multi = it }, onUpdateNote = vm::updateSydeRo,
            searchKeyword = keyword, onSearchKeywordChange = vm::setSearchKeyword, searchResults = results
        )
    }

    // The main looper's clock is moved on while waiting, so the search field's debounce can run.
    private fun waitText(text: String) = compose.waitUntil(10_000) {
        // Each poll moves the main looper's clock on by 50 ms and runs what is due before reading
        // the nodes.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
    // The view model's coroutines resume on the main looper: run it while waiting on the database.
    private fun until(cond: () -> Boolean) = compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); cond() }
    /**
     * Cards are the long-clickable nodes; the search field is left out by excluding nodes that
     * accept text.
     */
    private fun cards() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasSetTextAction())

    @Test
    fun filtersByDateAndTag() {
        val math = tag("数学"); val phys = tag("物理")
        // Three mistakes a month apart, the first and third tagged 数学, so the count goes 3, then 2
        // with that tag, then 1 once the start moves past the first.
        add("2024-01-05", math); add("2024-02-05", phys); add("2024-03-05", math)
        val vm = show()
        waitText("共 3 题")
        compose.onNodeWithText("共 3 题").performClick()          // opens the filter panel
        // The tag name appears on more than one node, so the first match is clicked.
        compose.onAllNodesWithText("数学").onFirst().performClick()
        waitText("共 2 题")
        compose.runOnIdle { vm.setStartDate("2024-02-01") }         // what the date picker hands on
        waitText("共 1 题")
        compose.onNodeWithText("2024-02-01").performClick()         // the picker opens and closes unchanged
        compose.onNodeWithText("确定").performClick()
        waitText("共 1 题")
    }

    @Test
    fun scrollbarThumbDragGoesOnFromWhereTheListIs() {
        // Twenty mistakes follow, one per day of one month, with createdAt rising with the day.
        val math = tag("数学")
        (1..20).forEach { add("2024-01-%02d".format(it), math, at = it.toLong()) }
        show()
        waitText("共 20 题")
        compose.mainClock.autoAdvance = false                  // the thumb fades out once nothing moves
        fun frames() = repeat(5) { compose.mainClock.advanceTimeByFrame() }
        fun thumb() = compose.onAllNodesWithText("2024-01-", substring = true).onLast()
        // A short drag on the first card scrolls the list so that the thumb, labelled with a date,
        // appears.
        cards()[0].performTouchInput { down(center); moveBy(Offset(0f, -60f)); moveBy(Offset(0f, -60f)) }
        frames()
        cards()[0].performTouchInput { up() }
        // Drags the thumb down 150 px over 200 ms.
        thumb().performTouchInput { swipe(center, center + Offset(0f, 150f), 200) }
        frames()
        // Reads the last two characters of the thumb's label as the day, so a label ending in -07
        // gives 7.
        val day = { thumb().fetchSemanticsNode().config[SemanticsProperties.Text][0].text.takeLast(2).toInt() }
        val reached = day()
        // Dragging down a newest-first list leads to earlier days, so the first drag must land
        // before the 15th.
        assertTrue("first drag reached $reached", reached < 15)
        thumb().performTouchInput { swipe(center, center + Offset(0f, 30f), 100) }   // a little further on
        frames()
        // The second, shorter drag carries on from the day reached and can only keep it or go
        // earlier, never jump back.
        assertTrue("second drag went from $reached to ${day()}", day() <= reached)
    }

    @Test
    fun changesTagLinksSourceReusesItWithNewRoundAndUnlinks() {
        val math = tag("数学"); val phys = tag("物理")
        val id = add("2024-01-05", math)
        show()
        waitText("01-05")
        // Tapping the card's date footer opens the tag choice, in which the last 物理 node is the
        // option.
        compose.onNodeWithText("01-05").performClick()                         // card footer: change tag
        compose.onAllNodesWithText("物理").onLast().performClick()
        until { all()[0].mistake.tagId == phys }
        cards().onFirst().performClick()                                        // image viewer
        compose.onNodeWithText("来源").performClick()
        // The last text field is the source name field of the dialog, not the search field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("练习册A")
        compose.onAllNodesWithText("确定").onLast().performClick()
        until { all()[0].group?.name == "练习册A" }
        // A new source links the mistake at round 1.
        assertEquals(1, all()[0].mistake.round)
        compose.onNodeWithText("来源").performClick()
        // Picking the existing source again moves both the mistake's round and the group's
        // currentRound to 2, and the id check shows the same row was updated.
        compose.onAllNodesWithText("练习册A").onLast().performClick()            // reuse the source
        until { all()[0].mistake.round == 2 }
        until { all()[0].group?.currentRound == 2 }
        assertEquals(id, all()[0].mistake.id)
        compose.onNodeWithText("来源").performClick()
        // Unlinking clears the mistake's groupId.
        compose.onNodeWithText("解除来源关联").performClick()                    // unlink
        until { all()[0].mistake.groupId == null }
    }

    @Test
    fun multiSelectsDragSelectsSavesToAlbumAndBatchDeletesAfterConfirm() {
        val math = tag("数学")
        // Three mistakes on one day, told apart by at.
        add("2024-01-05", math, at = 1); add("2024-01-05", math, at = 2); add("2024-01-05", math, at = 3)
        show()
        compose.waitUntil(10_000) { cards().fetchSemanticsNodes().size == 3 }
        // A long click starts multi-select with that card chosen.
        cards()[0].performSemanticsAction(SemanticsActions.OnLongClick)
        waitText("已选 1 题")
        // b2 - b1 is the step from the second card's centre to the third's; swiping the second
        // card by that step selects it and the third, giving 3.
        val (b1, b2) = (1..2).map { cards()[it].fetchSemanticsNode().boundsInRoot.center }
        cards()[1].performTouchInput { swipe(center, center + (b2 - b1), 400) }   // drag-select across two cards
        waitText("已选 3 题")
        compose.onNodeWithText("存相册").performClick()
        // Saving inserts one row per picture through the content resolver, three in all, and then
        // ends multi-select.
        until { ShadowToast.getTextOfLatestToast() == "已保存 3 张到相册" }
        assertEquals(3, shadowOf(app.contentResolver).insertStatements.size)
        until { compose.onAllNodesWithText("存相册").fetchSemanticsNodes().isEmpty() }   // multi-select ended
        cards()[0].performSemanticsAction(SemanticsActions.OnLongClick)
        waitText("已选 1 题")
        cards()[1].performClick()
        waitText("已选 2 题")
        // The picture paths are taken before deleting, so it can be checked afterwards that the
        // deleted rows' files are gone.
        val paths = all().map { it.mistake.imagePath }
        compose.onNodeWithText("删除").performClick()
        // Deletion asks for confirmation first, naming the count of 2.
        compose.onNodeWithText("确定删除选中的 2 道题目吗？").assertExists()
        compose.onAllNodesWithText("删除").onLast().performClick()
        // One row is left, and exactly one of the three pictures is still on disk.
        until { all().size == 1 && paths.count { File(it).exists() } == 1 }   // rows and their pictures
        waitText("共 1 题")
    }

    @Test
    fun editsImagesCropEraseAndMerge() {
        val math = tag("数学")
        // A 200 by 100 picture at 1 and a 400 by 300 picture at 2.
        add("2024-01-05", math, w = 200, h = 100, at = 1); add("2024-01-05", math, w = 400, h = 300, at = 2)
        show()
        compose.waitUntil(10_000) { cards().fetchSemanticsNodes().size == 2 }
        // The first card is the 400 by 300 picture, the one with the larger createdAt.
        cards()[0].performClick()
        val path = all().maxBy { it.mistake.createdAt }.mistake.imagePath      // date blocks: newest first
        compose.onNodeWithText("擦除").performClick()
        waitText("拖动擦除笔画")
        // A 160 px horizontal drag, 100 px above the centre of the erase area, saves one stroke.
        compose.onNodeWithText("拖动擦除笔画").performTouchInput { swipe(Offset(-80f, -100f) + center, Offset(80f, -100f) + center, 300) }
        until { ErasureData.load(path).strokes.size == 1 }
        val stroke = ErasureData.load(path).strokes[0]
        // The stroke is kept in fractions of the image: width 0.05 and every point within 0 to 1.
        assertEquals(0.05f, stroke.strokeWidth, 1e-6f)
        assertTrue(stroke.points.size >= 2 && stroke.points.all { it.first in 0f..1f && it.second in 0f..1f })
        // Undoing the only stroke leaves none, and the erasure file is deleted.
        compose.onNodeWithText("撤销").performClick()
        until { !ErasureData.getErasureFile(path).exists() }
        compose.onNodeWithText("完成擦除").performClick()
        compose.onNodeWithText("裁剪").performClick()
        waitText("在图片上拖动裁切")
        // Drags a crop box from 100 px left and 150 px above the centre to 50 px right and 60 px
        // above it; saving writes a picture narrower than 400.
        compose.onNodeWithText("在图片上拖动裁切").performTouchInput { swipe(Offset(-100f, -150f) + center, Offset(50f, -60f) + center, 300) }
        compose.onNodeWithText("保存裁剪").performClick()
        until { BitmapFactory.decodeFile(path).width < 400 }
        // Read before merging, to give the expected size of the merge.
        val cropped = BitmapFactory.decodeFile(path)
        compose.onNodeWithText("拼接").performClick()
        compose.onNodeWithText("与下一张拼接").performClick()
        // Merges with the next picture, the 200 by 100 one, so the width is the larger of the two
        // widths and the height grows past the cropped height.
        compose.onAllNodesWithText("拼接").onLast().performClick()
        val merged = BitmapFactory.decodeFile(path)
        assertEquals(maxOf(cropped.width, 200), merged.width)
        assertTrue(merged.height > cropped.height)
    }

    @Test
    fun searchShowsFuzzyRankedOcrMatches() {
        // Two of the texts contain the query, one of them broken by a comma; the third does not,
        // so only two cards appear.
        add("2024-01-05", tag("甲"), ocr = "解一元,二次方程的根", at = 1)
        add("2024-01-06", tag("乙"), ocr = "三角函数", at = 2)
        add("2024-01-07", tag("丙"), ocr = "求一元二次方程的解", at = 3)
        show()
        waitText("共 3 题")
        compose.onNode(hasSetTextAction()).performTextInput("一元二次方程")
        waitText("找到 2 道相关题目")
        val exact = compose.onNodeWithText("丙").fetchSemanticsNode().boundsInRoot
        val fuzzy = compose.onNodeWithText("甲").fetchSemanticsNode().boundsInRoot
        // The exact match sits left of or above the fuzzy one in the results.
        assertTrue("exact match ranks first", exact.left < fuzzy.left || exact.top < fuzzy.top)
        assertEquals(0, compose.onAllNodesWithText("乙").fetchSemanticsNodes().size)
    }

    @Test
    fun exportPageQueuesPdfTask() {
        val math = tag("数学")
        add("2024-01-05", math); add("2024-01-06", math)
        show()
        waitText("共 2 题")
        // This is the drawer entry, so it is invoked through its semantics action rather than by a
        // touch.
        compose.onNodeWithText("导出").performSemanticsAction(SemanticsActions.OnClick)   // drawer entry
        // Choosing 高清 gives the task an image width of 1600 and saves 1600 as pdf_quality.
        compose.onNodeWithText("高清").performClick()
        compose.onNodeWithText("包含笔记").assertExists()
        // The last 导出 node is the page's export button, and pressing it queues exactly one export
        // task.
        compose.onAllNodesWithText("导出").onLast().performClick()
        val task = PdfTaskManager.getInstance(app).getAllTasks().single { it.type == PdfTask.TaskType.EXPORT }
        assertEquals("全部 导出", task.displayName)
        assertEquals(1600, task.imageTargetWidth)
        assertEquals(true, task.includeNotes)
        assertEquals(1600, app.getSharedPreferences("mistake_note", 0).getInt("pdf_quality", 0))
    }
}
