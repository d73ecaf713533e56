package com.sydeRo.app.notification

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandInWiringTest {
    @get:Rule(order = 0) val standIn = StandIn()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun servedNotificationReachesDatabaseAsUnread() = runBlocking {
        standIn.server.addNotification("n1", title = "新消息", content = "内容")
        val service = NotificationService(app)
        service.fetchNow()
        val stored = waitFor { runBlocking { service.allNotifications.first() }.ifEmpty { null } }
        assertEquals(listOf("n1"), stored.map { it.id })
        assertEquals(1, service.unreadCount.first())
        assertEquals("first_launch", standIn.server.received("/api/v1/events/trigger").first()["event"].asString)
    }

    @Test
    fun activationIsRefusedAndLeavesAppUnactivated() = runBlocking {
        val service = ActivationService(app)
        val result = service.activate("ANY-CODE-123")
        assertFalse(result.success)
        assertEquals("激活码无效", result.message)
        assertFalse(service.isActivated())
        assertFalse(service.checkOnline())
        assertEquals("ANY-CODE-123", standIn.server.received("/api/v1/activate").single()["code"].asString)
    }
}
