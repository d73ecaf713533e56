/*
 * Keeps a local notification store in step with a backend. A polling coroutine calls
 * fetchNotifications, which first sends one-off lifecycle events, then downloads this device's
 * notifications, stores the ones with no display record, and offers popup-type items to a queue
 * that the UI observes as a StateFlow. markDisplayed writes display records, and reportDisplayed
 * sends them to the server, flagging them reported only after a successful POST so failed sends
 * are retried later. Per-event flags in a preferences file stop an event from being resent once
 * the server has accepted it.
 */
package com.sydeRo.app.notification

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.sydeRo.app.data.db.MistakeDatabase
import com.sydeRo.app.data.db.NotificationDao
import com.sydeRo.app.data.db.entities.DisplayRecord
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.net.ApiEndpoint
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NotificationService(private val context: Context) {
    private val db = MistakeDatabase.getDatabase(context)
    private val dao: NotificationDao = db.notificationDao()
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * Falls back to "unknown" when ANDROID_ID is null; every request sends this value as
     * device_id.
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    private val eventPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("notification_events", Context.MODE_PRIVATE)
    }

    private var pollJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and IO suits the blocking
     * execute() calls used throughout.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // StateFlow for strong popup notifications queue
    private val _pendingStrongNotifications = kotlinx.coroutines.flow.MutableStateFlow<List<Notification>>(emptyList())
    /**
     * Holds popup notifications (types 1 and 3). The fetch path adds only when the queue is empty,
     * while handleIncomingNotification appends unconditionally.
     */
    val pendingStrongNotifications: kotlinx.coroutines.flow.StateFlow<List<Notification>> = _pendingStrongNotifications.asStateFlow()

    /**
     * Each access asks the DAO for a fresh Flow instead of caching one.
     */
    val unreadCount: Flow<Int> get() = dao.getUnreadCount()
    val allNotifications: Flow<List<Notification>> get() = dao.getAllNotifications()

    suspend fun getUnreadIdsSnapshot(): Set<String> = dao.getUnreadNotificationIds().toSet()

    /**
     * Each id goes through markDisplayed, which launches its own report job, so N unread ids start
     * N reportDisplayed runs.
     */
    fun markAllRead() {
        scope.launch {
            dao.getUnreadNotificationIds().forEach { id ->
                markDisplayed(id)
            }
        }
    }

    /**
     * Cancelling first keeps repeated calls from running two loops. The loop fetches once
     * immediately, then every POLL_INTERVAL_MS, and delay is where cancellation takes effect.
     */
    fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            fetchNotifications()
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                fetchNotifications()
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    fun fetchNow() {
        scope.launch { fetchNotifications() }
    }

    /**
     * Only removes the entry from the queue and writes no display record. Another fetched popup
     * can enter only on a later fetch, once the list is empty.
     */
    fun dismissDialog(notificationId: String) {
        _pendingStrongNotifications.update { list -> list.filter { it.id != notificationId } }
    }

    /**
     * Records the display as unreported and trims old records. Reporting runs in a separate
     * coroutine so the caller does not wait on the network.
     */
    suspend fun markDisplayed(notificationId: String) {
        dao.insertDisplayRecord(
            DisplayRecord(
                notificationId = notificationId,
                displayedAt = System.currentTimeMillis(),
                reported = false
            )
        )
        dao.trimDisplayRecords()
        scope.launch {
            reportDisplayed()
        }
    }

    /**
     * Events are checked before the fetch. Any exception ends the cycle with nothing surfaced, and
     * the next poll tries again.
     */
    private suspend fun fetchNotifications() {
        try {
            // Check local events first
            checkAndTriggerEvents()

            val request = Request.Builder()
                .url("${ApiEndpoint.baseUrl()}/api/v1/notifications?device_id=$deviceId")
                .get()
                .build()

            val response = client.newCall(request).execute()
            // A non-2xx response leaves the store untouched for this cycle.
            if (!response.isSuccessful) { response.close(); return }

            val body = response.body?.string() ?: return
            val result = gson.fromJson(body, NotificationResponse::class.java)
            // A non-zero code, or null or empty data, ends the cycle.
            if (result.code != 0 || result.data.isNullOrEmpty()) return

            val newNotifications = mutableListOf<Notification>()
            val pendingStrong = mutableListOf<Notification>()

            for (item in result.data) {
                // Items already displayed are skipped. If their record is still unreported, a
                // report attempt is made, and it sends every unreported record, not just this one.
                val existing = dao.getDisplayRecord(item.id)
                if (existing != null) {
                    if (!existing.reported) reportDisplayed()
                    continue
                }

                val notification = Notification(
                    id = item.id,
                    type = item.type,
                    title = item.title,
                    content = item.content,
                    publishedAt = item.publishedAt,
                    receivedAt = System.currentTimeMillis()
                )
                newNotifications.add(notification)

                // Non-popup types are only stored here and are not marked displayed, unlike the
                // event path.
                if (item.type == 1 || item.type == 3) {
                    pendingStrong.add(notification)
                }
            }

            if (newNotifications.isNotEmpty()) {
                dao.insertNotifications(newNotifications)
            }

            // Only push and mark displayed ONE notification at a time.
            if (pendingStrong.isNotEmpty()) {
                // Add the very first one to queue if queue is currently empty
                val firstNotif = pendingStrong.first()
                // compareAndSet compares by equals, so it succeeds only while the queue is empty.
                // For example, with three popup items and an empty queue, only the first is queued
                // and marked displayed. The other two have no display record and are reconsidered
                // on the next fetch.
                if (_pendingStrongNotifications.compareAndSet(emptyList(), listOf(firstNotif))) {
                    markDisplayed(firstNotif.id)
                }
            }

        } catch (_: Exception) {
            // Silently ignore fetch failures
        }
    }

    /**
     * Batches all unreported records into one JSON POST. Records stay unreported unless the
     * response is 2xx, so they are resent on the next call.
     */
    private suspend fun reportDisplayed() {
        try {
            val unreported = dao.getUnreportedRecords()
            if (unreported.isEmpty()) return

            val records = unreported.map {
                mapOf("notification_id" to it.notificationId, "displayed_at" to it.displayedAt)
            }
            val body = gson.toJson(mapOf("device_id" to deviceId, "records" to records))

            val request = Request.Builder()
                .url("${ApiEndpoint.baseUrl()}/api/v1/notifications/displayed")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            // Closing first is fine because the status code does not depend on reading the body.
            response.close()
            if (response.isSuccessful) {
                dao.markReported(unreported.map { it.notificationId })
            }
        } catch (_: Exception) {
            // Will retry next cycle
        }
    }

    // === Event Trigger ===

    private suspend fun checkAndTriggerEvents() {
        // first_launch: fire once ever
        if (!eventPrefs.getBoolean("first_launch_triggered", false)) {
            // The flag is set only when triggerEvent returns true; commit writes it synchronously
            // before the next check.
            if (triggerEvent("first_launch")) {
                eventPrefs.edit().putBoolean("first_launch_triggered", true).commit()
            }
        }

        // 读取激活状态（供各事件检查使用）
        val actPrefs = context.getSharedPreferences("activation_prefs", Context.MODE_PRIVATE)
        // Activation state lives in a separate preferences file, read fresh on every cycle.
        val isActivated = actPrefs.getBoolean("activated", false)
        val expiresAt = actPrefs.getLong("expires_at", 0)
        val now = System.currentTimeMillis()

        // first_activation: fire once ever
        if (isActivated && !eventPrefs.getBoolean("first_activation_triggered", false)) {
            if (triggerEvent("first_activation")) {
                eventPrefs.edit().putBoolean("first_activation_triggered", true).commit()
            }
        }

        // activation_expiring: fire once when < 3 days to expire, and activated
        if (isActivated && expiresAt > 0) {
            // That is 259,200,000 ms. If expiry is 2 days away, remaining is 172,800,000 and the
            // event fires; once expiry has passed, remaining is negative and it does not.
            val threeDaysMs = 3L * 24 * 60 * 60 * 1000
            val remaining = expiresAt - now
            if (remaining in 0..threeDaysMs) {
                if (!eventPrefs.getBoolean("activation_expiring_triggered", false)) {
                    if (triggerEvent("activation_expiring")) {
                        eventPrefs.edit().putBoolean("activation_expiring_triggered", true).commit()
                    }
                }
            }
        }

        // activation_expired: fire once when was activated but now expired
        val savedCode = actPrefs.getString("activation_code", null)
        // A non-blank saved code together with activated == false is treated as an expired
        // activation.
        val wasActivated = !savedCode.isNullOrBlank()
        if (wasActivated && !isActivated) {
            if (!eventPrefs.getBoolean("activation_expired_triggered", false)) {
                if (triggerEvent("activation_expired")) {
                    eventPrefs.edit().putBoolean("activation_expired_triggered", true).commit()
                }
            }
        }
    }

    /**
     * Returns true for any 2xx response, even one with no body or no notification. Returns false
     * on a non-2xx response or any exception, including a parse failure after success, so
     * flag-guarded callers retry next cycle.
     */
    private suspend fun triggerEvent(event: String): Boolean {
        return try {
            val body = gson.toJson(mapOf("device_id" to deviceId, "event" to event))
            val request = Request.Builder()
                .url("${ApiEndpoint.baseUrl()}/api/v1/events/trigger")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val resBody = response.body?.string()
                if (resBody != null) {
                    val result = gson.fromJson(resBody, TriggerEventResponse::class.java)
                    if (result.notification != null) {
                        handleIncomingNotification(result.notification)
                    }
                }
                return true
            }
            response.close()
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 处理后端返回的单条通知
     */
    private suspend fun handleIncomingNotification(item: NotificationItem) {
        // Uses the same display-record check as the fetch loop, so an already-shown item is not
        // stored or queued again.
        val existing = dao.getDisplayRecord(item.id)
        if (existing != null) {
            if (!existing.reported) reportDisplayed()
            return
        }
        val notification = Notification(
            id = item.id, type = item.type, title = item.title,
            content = item.content, publishedAt = item.publishedAt,
            receivedAt = System.currentTimeMillis()
        )
        dao.insertNotifications(listOf(notification))
        if (item.type == 1 || item.type == 3) {
            // Appended without a display record; one is written only if something later calls
            // markDisplayed for it.
            _pendingStrongNotifications.update { it + notification }
        } else {
            // Non-popup items are marked displayed as soon as they are stored.
            markDisplayed(item.id)
        }
    }

    /**
     * Clears the expiring and expired flags, then sends activation_success. Its result is ignored,
     * so the event is sent once per call with no retry.
     */
    fun reportActivationSuccess() {
        scope.launch {
            // 清除过期/即将到期标记，使 checkAndTriggerEvents 可再次触发这两个事件
            eventPrefs.edit()
                .remove("activation_expired_triggered")
                .remove("activation_expiring_triggered")
                .commit()
            triggerEvent("activation_success")
        }
    }

    /**
     * Gson response shapes. In the fetch path, code 0 means success and data may be null.
     */
    private data class NotificationResponse(
        val code: Int,
        val data: List<NotificationItem>?
    )

    private data class NotificationItem(
        val id: String,
        val type: Int,
        val title: String,
        val content: String,
        @SerializedName("published_at") val publishedAt: Long
    )

    private data class TriggerEventResponse(
        val code: Int,
        val msg: String?,
        val notification: NotificationItem?
    )

    companion object {
        /**
         * 1,200,000 ms between fetches.
         */
        private const val POLL_INTERVAL_MS = 20 * 60 * 1000L // 20 minutes
    }
}
