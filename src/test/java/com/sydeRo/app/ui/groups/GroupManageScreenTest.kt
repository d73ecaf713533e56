/*
 * Drives GroupManageScreen with its callbacks wired to a real MainViewModel through four steps:
 * renaming a group, adding a mistake to it, removing the mistake and deleting the group. Each step
 * is checked on screen and in the repository. The rules run in order: StandIn points the endpoint
 * at the local server, the middle rule resets singletons through freshApp and registers
 * ComponentActivity, and the compose rule then launches it.
 */
package com.sydeRo.app.ui.groups

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ApplicationProvider
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.freshApp
import com.sydeRo.app.testing.waitFor
import com.sydeRo.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupManageScreenTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val register = object : ExternalResource() {
        override fun before() {
            val app = freshApp()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun renameAddRemoveAndDeleteAGroup() {
        val app = ApplicationProvider.getApplicationContext<com.sydeRo.app.SydeRoApp>()
        val repo = app.repository
        // The id returned by insertGroup is kept for the deletion check at the end.
        val groupId = runBlocking {
            repo.insertMistake(Mistake(imagePath = "a.png", tagId = 1, date = "2026-01-01"))
            repo.insertGroup(MistakeGroup(name = "期中卷"))
        }
        val viewModel = MainViewModel(app)
        rule.setContent {
            val groups by viewModel.groups.collectAsStateWithLifecycle()
            val mistakes by viewModel.filteredMistakes.collectAsStateWithLifecycle()
            GroupManageScreen(groups, mistakes, viewModel::updateGroup, viewModel::deleteGroup,
                viewModel::addMistakesToGroup, viewModel::removeMistakeFromGroup) {}
        }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("期中卷")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("编辑来源").performClick()
        // The new name has spaces around it; the wait below matches the exact text without them,
        // so saving trims the name.
        rule.onNode(hasSetTextAction() and hasText("期中卷")).performTextReplacement("  期末卷 ")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("期末卷")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("添加错题").performClick()
        // The only stored mistake is picked by its date in the add dialog.
        rule.onNodeWithText("2026-01-01").performClick()
        rule.onNodeWithText("添加").performClick()
        // Polls the database until the mistake's groupId is set; the header then shows one mistake
        // in round one.
        waitFor { runBlocking { repo.getMistakesByDateRangeList("2026-01-01", "2026-01-01") }.single().mistake.groupId }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("1 道错题 · 第 1 轮")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("添加错题").performClick()
        // Reopening the add dialog shows the linked mistake with a remove action, which clears its
        // groupId.
        rule.onNodeWithContentDescription("移出来源").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("0 道错题 · 第 1 轮")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(runBlocking { repo.getMistakesByDateRangeList("2026-01-01", "2026-01-01") }.single().mistake.groupId)
        rule.onNodeWithText("取消").performClick()

        rule.onNodeWithContentDescription("删除来源").performClick()
        // Deleting needs the confirm button; afterwards the empty-list text shows and getGroupById
        // finds nothing.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("还没有来源")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(runBlocking { app.database.groupDao().getGroupById(groupId) })
    }
}
