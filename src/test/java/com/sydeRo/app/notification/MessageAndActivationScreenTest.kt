package com.sydeRo.app.notification

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.activation.ActivationScreen
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.freshApp
import com.sydeRo.app.ui.MainViewModel
import com.sydeRo.app.ui.list.MessageListSection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageAndActivationScreenTest {
    @get:Rule(order = 0) val standIn = StandIn()
    private lateinit var app: SydeRoApp
    @get:Rule(order = 1) val registered = object : ExternalResource() {
        override fun before() {
            app = freshApp()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun messageListShowsServedNotification() {
        standIn.server.addNotification("n1", title = "期末复习提醒", content = "记得整理错题")
        val service = app.notificationService
        service.fetchNow()
        val shown = mutableStateOf(true)
        compose.setContent {
            val list by service.allNotifications.collectAsState(emptyList())
            // As the message entry does it: the unread snapshot first, then all marked read.
            MessageListSection(list, shown, mutableStateOf(runBlocking { service.getUnreadIdsSnapshot() }))
        }
        waitForText("期末复习提醒")
        compose.onNodeWithText("记得整理错题").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertFalse(shown.value)
    }

    @Test
    fun activationScreenShowsRefusal() {
        val vm = MainViewModel(app)
        compose.setContent {
            val activated by vm.isActivated.collectAsState()
            val loading by vm.activationLoading.collectAsState()
            val error by vm.activationError.collectAsState()
            ActivationScreen(activated, vm.activationType, vm.expiresAt, { vm.activate(it) }, loading, error, null, {})
        }
        compose.onNodeWithText("激活码").performTextInput("ABCD-1234")
        compose.onNodeWithText("激活").performClick()
        waitForText("激活码无效")
        compose.onNodeWithText("未激活").assertExists()
        assertFalse(vm.isActivated.value)
    }
}
