/*
 * Runs the app's network-backed services against the StandInServer that the StandIn rule starts on
 * a local port. The areas covered are notifications, activation, endpoint failover, report retry
 * and the free-tier limit. Each test drives the real service and waits for its background work by
 * polling with waitFor or awaitMain. It then checks the app side (flows, SharedPreferences, view
 * model state) and what the server recorded through received and displayedBy.
 */
package com.sydeRo.app.notification

import android.content.Context
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.testing.awaitMain
import com.sydeRo.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.sydeRo.app.net.ApiEndpoint
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.freshApp
import com.sydeRo.app.testing.waitFor
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandInWiringTest {
    @get:Rule(order = 0) val standIn = StandIn()
    /**
     * freshApp runs while the test instance is built, before the rule's before(), so the
     * singletons are dropped before StandIn writes the endpoint settings.
     */
    private val app: Context = freshApp()
    /**
     * A getter, so each read builds a new ActivationService; this is the id that displayedBy is
     * queried with.
     */
    private val device get() = ActivationService(app).deviceId
    private val endpointPrefs get() = app.getSharedPreferences("api_endpoint_prefs", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the ApiEndpoint.init that follows reads the new
     * current_domain.
     */
    private fun pointAt(url: String) {
        endpointPrefs.edit().putString("current_domain", url).commit()
        ApiEndpoint.init(app)
    }

    @Test
    fun servedNotificationReachesDatabaseAsUnread() = runBlocking {
        standIn.server.addNotification("n1", title = "新消息", content = "内容")
        val service = NotificationService(app)
        service.fetchNow()
        // ifEmpty { null } turns an empty list into null, so waitFor keeps reading the flow until
        // a row is stored or ten seconds pass.
        val stored = waitFor { runBlocking { service.allNotifications.first() }.ifEmpty { null } }
        assertEquals(listOf("n1"), stored.map { it.id })
        assertEquals(1, service.unreadCount.first())
        // The fetch also posted to the event trigger path, and the first body recorded there names
        // first_launch.
        assertEquals("first_launch", standIn.server.received("/api/v1/events/trigger").first()["event"].asString)
    }

    @Test
    fun activationIsRefusedAndLeavesAppUnactivated() = runBlocking {
        val service = ActivationService(app)
        // Nothing is registered on the server first; the refusal text comes back in result.message
        // and the code reaches the server unchanged.
        val result = service.activate("ANY-CODE-123")
        assertFalse(result.success)
        assertEquals("激活码无效", result.message)
        assertFalse(service.isActivated())
        assertFalse(service.checkOnline())
        assertEquals("ANY-CODE-123", standIn.server.received("/api/v1/activate").single()["code"].asString)
    }

    @Test
    fun strongNotificationIsQueuedOneAtATimeAndReportedDisplayed() = runBlocking {
        standIn.server.addNotification("s1", title = "重要通知", type = 1)
        standIn.server.addNotification("s2", title = "另一条", type = 3)
        val service = NotificationService(app)
        service.fetchNow()
        // A displayed report on the server marks the fetch as done; only then are the queue and
        // the unread count read.
        waitFor { standIn.server.displayedBy(device).ifEmpty { null } }
        // Of the two served notifications, only the type 1 one is queued and reported displayed.
        assertEquals(listOf("s1"), service.pendingStrongNotifications.value.map { it.id })
        assertEquals(setOf("s1"), standIn.server.displayedBy(device))
        assertEquals(1, service.unreadCount.first())
    }

    @Test
    fun eventTriggerNotificationArrivesAndIsReported() = runBlocking {
        // The notification is tied to first_launch, the event that fetchNow triggers, so it
        // arrives without any addNotification.
        standIn.server.setEventNotification("first_launch", "e1", title = "欢迎使用")
        val service = NotificationService(app)
        service.fetchNow()
        waitFor { standIn.server.displayedBy(device).ifEmpty { null } }
        assertEquals(listOf("欢迎使用"), service.allNotifications.first().map { it.title })
        assertEquals(setOf("e1"), standIn.server.displayedBy(device))
    }

    @Test
    fun refreshTakesServedDomainsAndFailoverMovesToNext() = runBlocking {
        val live = standIn.server.baseUrl
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens at down.
        val down = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        standIn.server.domains = listOf(live, down)
        ApiEndpoint.refresh(app)
        // refresh stored the served list in the given order as Gson JSON.
        assertEquals(Gson().toJson(listOf(live, down)), endpointPrefs.getString("domain_list", null))
        // failover returns true after moving from live to down, the next in the list, and persists
        // the new domain.
        assertTrue(ApiEndpoint.failover(app))
        assertEquals(down, ApiEndpoint.baseUrl())
        assertEquals(down, endpointPrefs.getString("current_domain", null))
        // From the down address, refresh still gets the list and the health probe picks the live one.
        ApiEndpoint.refresh(app)
        assertEquals(live, ApiEndpoint.baseUrl())
    }

    @Test
    fun failedReportIsRetriedAndRepeatedIdSkipped() = runBlocking {
        val hits = AtomicInteger()
        // Answers every path with 503 and no body (length -1), counting each request in hits.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { hits.incrementAndGet(); it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        pointAt("http://127.0.0.1:${refusing.address.port}")
        val service = NotificationService(app)
        service.markDisplayed("r1")
        // markDisplayed reports in the background; a hit shows the report was tried and refused.
        waitFor { hits.get().takeIf { it > 0 } }
        refusing.stop(0)
        pointAt(standIn.server.baseUrl)
        standIn.server.addNotification("r1", title = "已显示过")
        // The fetch resends the refused report to the working server, and because r1 is already
        // marked displayed, its served copy is not stored.
        service.fetchNow()
        waitFor { standIn.server.displayedBy(device).ifEmpty { null } }
        assertEquals(setOf("r1"), standIn.server.displayedBy(device))
        assertTrue(service.allNotifications.first().isEmpty())
    }

    @Test
    fun freeLimitRaisesTheDialogAtTwoHundredMistakes() = runBlocking {
        val app = app as SydeRoApp
        val vm = MainViewModel(app)
        repeat(199) { app.repository.insertMistake(Mistake(imagePath = "m$it", date = "2026-01-01")) }
        // Keeps allMistakes subscribed; awaitMain runs the main looper so this collector and the
        // view model's updates make progress.
        CoroutineScope(Dispatchers.Main).launch { vm.allMistakes.collect {} }
        assertTrue(awaitMain { vm.allMistakes.value.size == 199 })
        // At 199 stored mistakes no dialog is raised; the 200th insert raises it, sets
        // showLimitDialog and leaves isActivated false.
        assertFalse(vm.showLimitDialogIfNeeded())
        app.repository.insertMistake(Mistake(imagePath = "m199", date = "2026-01-01"))
        assertTrue(awaitMain { vm.allMistakes.value.size == 200 })
        assertTrue(vm.showLimitDialogIfNeeded())
        assertTrue(vm.showLimitDialog.value)
        assertFalse(vm.isActivated.value)
    }
}
