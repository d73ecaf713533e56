/*
 * Opens secondary pages in a Compose test activity and checks each against real app state. The
 * pages are the background setting, crash capture with its debug page, and the about, privacy,
 * backup, review-book and PDF preview pages. The rule chain runs StandIn first, so the endpoint is
 * the local server. It then resets the singletons and registers ComponentActivity with
 * Robolectric's package manager, and only then lets the compose rule launch the activity. Pictures
 * the pages need are written to the cache directory by picture.
 */
package com.sydeRo.app.ui

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.export.PdfExporter
import com.sydeRo.app.testing.resetSingletons
import com.sydeRo.app.net.ApiEndpoint
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.waitFor
import com.sydeRo.app.ui.theme.BackgroundImageManager
import com.sydeRo.app.ui.theme.BackgroundSettingScreen
import com.sydeRo.app.util.CrashHandler
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 13, 16, 17 and the pages of 10–12, each opened with the call MistakeListScreen makes. */
@RunWith(RobolectricTestRunner::class)
class SecondaryPagesTest {
    /**
     * Taken straight from ApplicationProvider; the singletons are reset by the chain's middle rule
     * rather than here.
     */
    private val app: SydeRoApp = ApplicationProvider.getApplicationContext()
    /**
     * Not a rule on its own: it runs innermost in the chain, so the activity starts only after the
     * registration below.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(object : ExternalResource() {
        override fun before() {
            resetSingletons()
            // Adds the activity entry so the compose rule's launch of ComponentActivity can be
            // resolved.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Writes a solid magenta 120 by 80 PNG under cacheDir and returns the file.
     */
    private fun picture(name: String): File = File(app.cacheDir, name).apply {
        val bmp = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun backgroundIsSavedEnabledAndSwitchedOffOnItsPage() {
        val src = picture("bg.png")
        assertTrue(BackgroundImageManager.saveBackgroundFromUri(app, Uri.fromFile(src)))
        // Equal bytes show the chosen picture is stored as it was given.
        assertArrayEquals(src.readBytes(), BackgroundImageManager.getFile(app).readBytes())
        assertTrue(BackgroundImageManager.isEnabled(app) && BackgroundImageManager.hasBackground(app))

        compose.setContent { BackgroundSettingScreen {} }
        compose.onNodeWithText("点击预览区域可更换背景图").assertExists()
        // The label can match more than one node, so the first match is clicked.
        compose.onAllNodesWithText("无背景")[0].performClick()
        compose.waitForIdle()
        assertFalse(BackgroundImageManager.hasBackground(app))
        // Switching off keeps the saved picture: hasBackground turns false while hasImageFile
        // stays true, and the change-picture hint goes away.
        assertTrue(BackgroundImageManager.hasImageFile(app))
        compose.onNodeWithText("点击预览区域可更换背景图").assertDoesNotExist()
    }

    @Test fun crashIsWrittenByTheAppsHandlerAndShownOnTheDebugPage() {
        CrashHandler.clearCrash(app)
        // The thread dies with an uncaught exception; join waits for it, so the handler has
        // written its report, which names the thread, before it is read.
        Thread({ throw IllegalStateException("测试崩溃") }, "crashy").apply { start(); join() }
        assertTrue(CrashHandler.readCrash(app)!!.contains("线程: crashy"))

        compose.setContent { DebugScreen {} }
        compose.onNodeWithText("java.lang.IllegalStateException", substring = true).assertExists()
        compose.onNodeWithText("测试崩溃", substring = true).assertExists()
        // The button starts MainViewModel's OCR rebuild (progress 0/0 for a second: nothing to do).
        compose.onNodeWithText("重建 OCR 索引").performClick()
        // waitFor returns the first non-null progress value that the rebuild publishes.
        assertEquals(0, waitFor { app.ocrService.rebuildProgress.value }.total)
        compose.onNodeWithText("清除").performClick()
        compose.onNodeWithText("暂无崩溃记录").assertExists()
        assertNull(CrashHandler.readCrash(app))
    }

    @Test fun pagesOpenFromTheirCalls() {
        // Compose state, so assigning a new value recomposes the when below into the next page
        // within the same activity.
        var page by mutableIntStateOf(0)
        var debugOpened = false
        val mistake = MistakeWithTag(Mistake(id = 1, imagePath = picture("m.png").absolutePath, date = "2025-01-01"), null, null)
        // Exported once up front, only to give page 4 a real file path.
        val pdf = PdfExporter.export(app, listOf(mistake), "2025-01-01", "2025-01-01", false)
        compose.setContent {
            when (page) {
                0 -> AboutDialog({}, {}, { debugOpened = true })
                1 -> PrivacyAgreementDialog(onAgree = {}, onDisagree = {})
                // The dates are passed latest first; the header checked later shows the count 2
                // and the range from earliest to latest.
                2 -> BackupRestoreScreen({}, 2, listOf("2025-01-03", "2025-01-01"))
                3 -> ReviewBookScreen({}, emptyList(), "2025-01-01", "2025-01-31", emptySet(), true)
                4 -> PdfViewerDialog(path = pdf, title = "导出预览", onDismiss = {}, onShare = {})
            }
        }
        // About: five quick taps on the licence line open the debug page; the policy opens locally.
        repeat(5) { compose.onNodeWithText("Apache License 2.0").performClick() }
        assertTrue(debugOpened)
        compose.onNodeWithText("隐私政策").performClick()
        compose.onNodeWithText("一、信息收集与使用", substring = true).assertExists()

        // Privacy agreement: the policy link opens the configured server's page in a browser.
        page = 1
        compose.onAllNodesWithText("隐私政策")[0].performClick()
        // Takes the intent that the click started; no browser runs under Robolectric.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The address is ApiEndpoint.baseUrl plus /privacy.html, and StandIn pointed baseUrl at
        // 127.0.0.1.
        assertEquals(ApiEndpoint.baseUrl() + "/privacy.html", intent.dataString)
        assertTrue(intent.dataString!!.startsWith("http://127.0.0.1:"))

        page = 2
        compose.onNodeWithText("共 2 题（2025-01-01~2025-01-03）").assertExists()
        compose.onNodeWithText("选择备份文件").assertExists()

        // autoGenerate queues the exercise/answer pair; with no mistakes stored both fail.
        page = 3
        // Two failure rows, one for each queued task, show that both tasks ran to an end.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("失败：所选范围内没有错题").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("全部 练习").assertExists()
        compose.onNodeWithText("全部 答案").assertExists()

        page = 4
        // Robolectric's PdfRenderer cannot open files (no libcore FileDescriptor owner ids), so
        // only the dialog itself is checked here.
        compose.onNodeWithText("导出预览").assertExists()
    }
}
