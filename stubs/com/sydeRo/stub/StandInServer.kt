// Stand-in for the app's own server, which can't be had: a small HTTP server (the JDK's
// com.sun.net.httpserver) listening on 127.0.0.1 only, with just the endpoints that net/ApiEndpoint,
// activation/ActivationService and notification/NotificationService call. It serves the notifications
// it is given (addNotification or a data file), records which device reported which notification as
// displayed (that device is not offered it again), answers an event trigger with the notification set
// for that event, and keeps every POST body it receives (events, check-ins, ...) in memory.
// Its licence part always refuses: no code activates, check says not activated, devices/unbind refuse.
// Run by hand: java -cp target/classes:<kotlin-stdlib.jar>:<gson.jar> com.sydeRo.stub.StandInServerKt
//   --port 8765 [--data notifications.json]   (data: {"notifications":[item...],"events":{"first_launch":item}},
//   item: {"id":"n1","type":0,"title":"..","content":"..","published_at":1700000000000})
package com.sydeRo.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer(port: Int = 0) {

    /** One notification, as NotificationService's NotificationItem reads it. */
    data class Item(
        val id: String,
        val type: Int,
        val title: String,
        val content: String,
        @SerializedName("published_at") val publishedAt: Long
    )

    private data class DataFile(val notifications: List<Item>?, val events: Map<String, Item>?)

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val notifications = CopyOnWriteArrayList<Item>()
    private val eventNotifications = ConcurrentHashMap<String, Item>()
    private val displayed = ConcurrentHashMap<String, MutableSet<String>>()
    private val received = ConcurrentHashMap<String, MutableList<JsonObject>>()

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** The domain list /api/v1/config hands out; empty means this server's own base URL alone. */
    @Volatile var domains: List<String> = emptyList()

    init {
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): StandInServer = apply { http.start() }
    fun stop() = http.stop(0)

    fun addNotification(id: String, title: String, content: String = "", type: Int = 0,
                        publishedAt: Long = System.currentTimeMillis()) {
        notifications.removeIf { it.id == id }
        notifications += Item(id, type, title, content, publishedAt)
    }

    fun setEventNotification(event: String, id: String, title: String, content: String = "", type: Int = 0,
                             publishedAt: Long = System.currentTimeMillis()) {
        eventNotifications[event] = Item(id, type, title, content, publishedAt)
    }

    // Reads a data file shaped as described at the top of this file.
    fun load(file: File) {
        val data = gson.fromJson(file.readText(), DataFile::class.java)
        data.notifications?.forEach { addNotification(it.id, it.title, it.content, it.type, it.publishedAt) }
        data.events?.forEach { (event, n) -> setEventNotification(event, n.id, n.title, n.content, n.type, n.publishedAt) }
    }

    /** Notification ids this device has reported as displayed. */
    fun displayedBy(deviceId: String): Set<String> = displayed[deviceId]?.toSet() ?: emptySet()

    /** Every JSON body POSTed to this path, oldest first (e.g. "/api/v1/event", "/api/v1/checkin"). */
    fun received(path: String): List<JsonObject> = received[path]?.toList() ?: emptyList()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
        if (ex.requestMethod == "POST") received.computeIfAbsent(path) { CopyOnWriteArrayList() } += body
        val device = body["device_id"]?.takeIf { it.isJsonPrimitive }?.asString ?: query["device_id"] ?: ""
        val answer: Map<String, Any?> = when ("${ex.requestMethod} $path") {
            "GET /api/v1/config" -> ok("data" to mapOf(
                "domains" to domains.ifEmpty { listOf(baseUrl) }, "privacy_url" to "$baseUrl/privacy.html"))
            "GET /api/v1/health" -> ok()
            "GET /privacy.html" -> return send(ex, 200, "text/html; charset=utf-8", PRIVACY_PAGE)
            "GET /api/v1/notifications" -> {
                val seen = displayedBy(device)
                ok("data" to notifications.filter { it.id !in seen })
            }
            "POST /api/v1/notifications/displayed" -> {
                val ids = body.getAsJsonArray("records")?.mapNotNull { it.asJsonObject["notification_id"]?.asString }
                displayed.computeIfAbsent(device) { ConcurrentHashMap.newKeySet() } += ids.orEmpty()
                ok()
            }
            "POST /api/v1/events/trigger" ->
                ok("notification" to body["event"]?.asString?.let { eventNotifications[it] })
            "POST /api/v1/event", "POST /api/v1/checkin" -> ok()
            // The licence server: always refuses.
            "POST /api/v1/activate", "GET /api/v1/devices", "POST /api/v1/unbind" ->
                mapOf("code" to 1, "msg" to "激活码无效")
            "POST /api/v1/check" -> ok("activated" to false, "expired" to false, "msg" to "未激活")
            else -> return send(ex, 404, JSON, gson.toJson(mapOf("code" to 404, "msg" to "not found")))
        }
        send(ex, 200, JSON, gson.toJson(answer))
    }

    private fun ok(vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf("code" to 0, "msg" to "ok") + extra

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val PRIVACY_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title></head>" +
            "<body><h1>隐私政策</h1><p>本地测试服务器的隐私政策页面。</p></body></html>"
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8765
    val server = StandInServer(port)
    args.indexOf("--data").takeIf { it >= 0 }?.let { server.load(File(args[it + 1])) }
    server.start()
    println("stand-in server at ${server.baseUrl}")
}
