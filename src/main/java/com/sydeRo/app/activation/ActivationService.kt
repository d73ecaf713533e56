/*
 * Keeps a per-device license state in sync with an activation server and caches it in a private
 * SharedPreferences file. Most requests are JSON POSTs that carry a device snapshot from
 * collectDeviceInfo; getDevices is a GET with the code in the query. activate and checkOnline
 * write the returned type and expiry into the same keys that isActivated later reads offline.
 * isActivated and the server's not-activated answer both call clearActivation, which keeps the
 * saved code and stamps the last-check time. needsOnlineCheck compares that stamp with a five-day
 * interval, so a fresh install with no stamp reports true.
 */
package com.sydeRo.app.activation

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.sydeRo.app.net.ApiEndpoint

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ActivationService(private val context: Context) {

    companion object {
        /**
         * All state lives in one private preferences file; saveActivation, checkOnline,
         * isActivated and clearActivation must use these exact key names for the offline check to
         * see what the online calls wrote.
         */
        private const val PREFS_NAME = "activation_prefs"
        private const val KEY_ACTIVATED = "activated"
        private const val KEY_TYPE = "type"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_CODE = "activation_code"
        private const val KEY_LAST_CHECK = "last_check_time"
        /**
         * Set to true when a license is found expired, either locally in isActivated or by the
         * server in checkOnline; clearActivation does not reset it.
         */
        private const val KEY_EXPIRED_PENDING = "expired_pending"
        /**
         * Only the final literal is Long, so 5*24*60*60 = 432000 is computed as Int and then
         * multiplied by 1000L, giving 432,000,000 ms as a Long.
         */
        private const val CHECK_INTERVAL_MS = 5 * 24 * 60 * 60 * 1000L  // 每 5 天检测一次
        const val MAX_FREE_COUNT = 200  // 免费次数上限
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()

    /**
     * Both timeouts are ten seconds, which bounds each blocking execute on the IO dispatcher; a
     * timeout throws and is turned into a failure result by the surrounding catch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * 获取设备唯一标识
     */
    val deviceId: String
        /**
         * ANDROID_ID falls back to "unknown" when null; this value is sent as device_id and
         * compared in unbindDevice to decide whether local state is cleared.
         */
        @SuppressLint("HardwareIds")
        get() = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"

    /**
     * For example, manufacturer "Acme" and model "X1" give "Acme X1".
     */
    private val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * 采集设备详细信息
     */
    private fun collectDeviceInfo(): MutableMap<String, Any?> {
        // A new map is built on each call, so callers can add their own fields without affecting
        // other requests; the keys are the snake_case JSON names the server receives.
        val info = mutableMapOf<String, Any?>(
            "device_id" to deviceId,
            "device_name" to deviceName,
            "brand" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "os_version" to Build.VERSION.RELEASE,
            "sdk_version" to Build.VERSION.SDK_INT
        )
        // 屏幕信息
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // getRealMetrics reports the full display size including system decoration areas, not only
        // the app window.
        wm.defaultDisplay.getRealMetrics(metrics)
        info["screen_width"] = metrics.widthPixels
        info["screen_height"] = metrics.heightPixels
        info["screen_density"] = metrics.density
        // App 版本
        try {
            // Failures in this block only leave the two version keys out; the rest of the payload
            // is still sent.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode exists only from API 28; toInt keeps its lower 32 bits, which
                // equal the plain versionCode, so both branches report the same number.
                pInfo.longVersionCode.toInt()
            } else
            {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
            info["app_version_code"] = versionCode
            info["app_version_name"] = pInfo.versionName
        } catch (_: Exception) {}
        // 网络类型
        info["network_type"] = getNetworkType()
        // 语言/时区
        info["language"] = java.util.Locale.getDefault().toString()
        info["timezone"] = java.util.TimeZone.getDefault().id
        // 存储空间
        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Integer division truncates, so 1,610,612,735 bytes becomes 1535 MB rather than 1536.
            val availableMB = stat.availableBytes / (1024 * 1024)
            val totalMB = stat.totalBytes / (1024 * 1024)
            info["storage_available_mb"] = availableMB
            info["storage_total_mb"] = totalMB
        } catch (_: Exception) {}
        // RAM
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memInfo)
            info["ram_total_mb"] = memInfo.totalMem / (1024 * 1024)
        } catch (_: Exception) {}
        return info
    }

    /**
     * 获取网络类型
     */
    private fun getNetworkType(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives "none" and missing capabilities give "unknown"; otherwise the
        // first matching transport wins, so a network with both Wi-Fi and cellular reports "wifi".
        val network = cm.activeNetwork ?: return "none"
        val capabilities = cm.getNetworkCapabilities(network) ?: return "unknown"
        return when {
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * 检查是否已激活（本地检查）
     */
    fun isActivated(): Boolean {
        // Despite the name, this check has side effects: it can wipe the cached activation and set
        // the expired flag.
        if (!prefs.getBoolean(KEY_ACTIVATED, false)) return false
        
        // 验证必要字段
        val savedCode = prefs.getString(KEY_CODE, null)
        // An activated flag without a stored code counts as broken state and is reset, so a
        // server-restored activation with no saved code does not survive the next call.
        if (savedCode.isNullOrBlank()) {
            // 激活码缺失，清除激活信息并返回未激活
            clearActivation()
            return false
        }
        
        // 检查是否已过期
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // Zero means no expiry; with expiresAt 1000 and a current time of 1001 the license is
        // treated as expired.
        if (expiresAt > 0 && System.currentTimeMillis() > expiresAt) {
            // The expired flag goes in its own edit ahead of clearActivation's edit; both are
            // written with apply, so neither waits for disk.
            prefs.edit().putBoolean(KEY_EXPIRED_PENDING, true).apply()
            clearActivation()
            return false
        }
        return true
    }

    /**
     * 获取激活类型
     */
    fun getActivationType(): String? = prefs.getString(KEY_TYPE, null)

    /**
     * 获取到期时间
     */
    fun getExpiresAt(): Long? = prefs.getLong(KEY_EXPIRES_AT, 0L).takeIf { it > 0 }

    /**
     * 获取保存的激活码
     */
    fun getSavedCode(): String? = prefs.getString(KEY_CODE, null)

    /**
     * 判断是否需要联网检测
     */
    fun needsOnlineCheck(): Boolean {
        val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L)
        // With no stored check time, lastCheck is 0 and the difference is the whole epoch time, so
        // this returns true; exactly five days elapsed still returns false because the comparison
        // is strict.
        return System.currentTimeMillis() - lastCheck > CHECK_INTERVAL_MS
    }

    /**
     * 在线激活
     */
    suspend fun activate(code: String): ActivationResult = withContext(Dispatchers.IO) {
        try {
            val payload = collectDeviceInfo().toMutableMap()
            // The code is added after the device fields, so it is the value sent under "code".
            payload["code"] = code
            val bodyJson = gson.toJson(payload)

            val request = Request.Builder()
                .url("${ApiEndpoint.baseUrl()}/api/v1/activate")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()

            // execute blocks the thread, which is why the body runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                return@withContext ActivationResult(false, "服务器异常(${response.code})")
            }

            val responseBody = response.body?.string()

            // 检查响应体是否为空或无效
            if (responseBody.isNullOrBlank()) {
                return@withContext ActivationResult(false, "服务器响应为空")
            }

            // The inner catch returns directly from withContext, so malformed JSON reports a
            // format error instead of falling through to the outer network-failure message.
            val result: ActivateResponse? = try {
                gson.fromJson(responseBody, ActivateResponse::class.java)
            } catch (_: Exception) {
                return@withContext ActivationResult(false, "服务器响应格式错误")
            }

            // Success needs both code 0 and a message containing the text 成功; a missing type is
            // saved as "permanent".
            if (result?.code == 0 && result.msg?.contains("成功") == true) {
                saveActivation(code, result.type ?: "permanent", result.expiresAt)
                ActivationResult(true, result.msg)
            } else {
                // A null parse result, for example a body of literal null, gives the generic
                // failure text.
                ActivationResult(false, result?.msg ?: "激活失败")
            }
        } catch (_: Exception) {
            // Any thrown exception lands here, including timeouts and unknown-host errors, so the
            // caller always gets a result and never an exception.
            ActivationResult(false, "网络连接失败，请检查网络后重试")
        }
    }

    /**
     * 在线验证（携带业务数据）
     */
    suspend fun checkOnline(): Boolean = withContext(Dispatchers.IO) {
        try {
            val payload = collectDeviceInfo().toMutableMap()
            // 合并业务数据
            businessDataProvider?.invoke()?.let { businessData ->
                payload.putAll(businessData)
            }
            // Business fields are merged after the device fields, so a provider key with the same
            // name as a device key overwrites it.
            val bodyJson = gson.toJson(payload)

            val request = Request.Builder()
                .url("${ApiEndpoint.baseUrl()}/api/v1/check")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            // When the server cannot be read, the answer falls back to local state, which can
            // still expire the license by its stored expiry time.
            if (!response.isSuccessful) return@withContext isActivated()

            val responseBody = response.body?.string()
            if (responseBody.isNullOrBlank()) {
                return@withContext isActivated()
            }

            val result: CheckResponse? = try {
                gson.fromJson(responseBody, CheckResponse::class.java)
            } catch (_: Exception) {
                return@withContext isActivated()
            }

            // KEY_CODE is not written here, so whichever code was saved earlier remains; a null
            // type removes the stored type, as putString with null does.
            if (result?.code == 0 && result.activated == true) {
                prefs.edit()
                    .putBoolean(KEY_ACTIVATED, true)
                    .putString(KEY_TYPE, result.type)
                    .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                    .apply()
                // The expiry is written in a separate edit after the activated flag; a null expiry
                // from the server means no expiry and is stored as 0.
                if (result.expiresAt == null) {
                    prefs.edit().putLong(KEY_EXPIRES_AT, 0L).apply()
                } else {
                    try {
                        // The pattern has no zone, so a value such as 2030-01-01T00:00:00 is read
                        // in the device's default time zone; if parsing fails, the previously
                        // stored expiry stays.
                        val sdf = java.text.SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss",
                            java.util.Locale.getDefault()
                        )
                        sdf.parse(result.expiresAt)?.let {
                            prefs.edit().putLong(KEY_EXPIRES_AT, it.time).apply()
                        }
                    } catch (_: Exception) {}
                }
                true
            } else if (result?.code == 0 && result.activated == false) {
                // 已过期时记录待处理标记
                if (result.expired == true) {
                    prefs.edit().putBoolean(KEY_EXPIRED_PENDING, true).apply()
                }
                // A definite "not activated" answer clears local state whether or not the server
                // marked it expired.
                clearActivation()
                false
            } else {
                // A nonzero code or a missing activated field leaves the decision to the cached
                // state.
                isActivated()
            }
        } catch (_: Exception) {
            isActivated()
        }
    }

    /**
     * 签到（上报业务数据）
     */
    suspend fun checkin(
        mistakeCount: Int,
        tagList: List<String>,
        groupList: List<String>,
        tagCount: Int,
        groupCount: Int
    ) = withContext(Dispatchers.IO) {
        // This is fire-and-forget reporting: the response is closed unread and every error is
        // swallowed, so the caller only learns that the attempt finished.
        try {
            val payload = collectDeviceInfo().toMutableMap()
            payload["mistake_count"] = mistakeCount
            payload["tag_list"] = tagList
            payload["group_list"] = groupList
            payload["tag_count"] = tagCount
            payload["group_count"] = groupCount
            val bodyJson = gson.toJson(payload)

            val request = Request.Builder()
                .url("${ApiEndpoint.baseUrl()}/api/v1/checkin")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()

            // Closing the response releases the connection even though the body is never read.
            client.newCall(request).execute().close()
        } catch (_: Exception) {
            // 静默失败
        }
    }

    /**
     * 业务数据提供者
     */
    var businessDataProvider: (() -> Map<String, Any?>)? = null

    /**
     * 上报用户操作事件到服务器（结构化事件记录）
     */
    fun reportEvent(event: String, detail: String = "") {
        // 在后台线程执行，不阻塞 UI
        Thread {
            // reportEvent starts a plain thread on every call, so it can be used from
            // non-suspending code, but events may reach the server in any order.
            try {
                // This payload is lighter than collectDeviceInfo: only the identity fields, the
                // event, the detail and the app version name.
                val payload = mutableMapOf<String, Any?>(
                    "device_id" to deviceId,
                    "device_name" to deviceName,
                    "event" to event,
                    "detail" to detail
                )
                // 附加 App 版本
                try {
                    val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    payload["app_version_name"] = pInfo.versionName
                } catch (_: Exception) {}

                val bodyJson = gson.toJson(payload)
                val request = Request.Builder()
                    .url("${ApiEndpoint.baseUrl()}/api/v1/event")
                    .post(bodyJson.toRequestBody("application/json".toMediaType()))
                    .build()

                client.newCall(request).execute().close()
            } catch (_: Exception) {
                // 静默失败
            }
        }.start()
    }

    /**
     * 服务器解绑（使用原激活码解绑指定设备）
     */
    suspend fun unbindDevice(code: String, deviceId: String): ActivationResult =
        withContext(Dispatchers.IO) {
            try {
                // The deviceId parameter shadows the property of the same name, which is why the
                // comparison below qualifies the property with this@ActivationService.
                val bodyJson = gson.toJson(mapOf("code" to code, "device_id" to deviceId))

                val request = Request.Builder()
                    .url("${ApiEndpoint.baseUrl()}/api/v1/unbind")
                    .post(bodyJson.toRequestBody("application/json".toMediaType()))
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()
                    ?: return@withContext ActivationResult(false, "网络错误")
                // The HTTP status is not checked; the code field in the body alone decides the
                // outcome.
                val result = gson.fromJson(responseBody, BaseResponse::class.java)

                if (result.code == 0) {
                    // 只有解绑的是本机才清除本地状态
                    if (deviceId == this@ActivationService.deviceId) clearActivation()
                    ActivationResult(true, result.msg ?: "解绑成功")
                } else {
                    ActivationResult(false, result.msg ?: "解绑失败")
                }
            } catch (_: Exception) {
                ActivationResult(false, "网络连接失败")
            }
        }

    /**
     * 获取设备列表
     */
    suspend fun getDevices(code: String): DevicesResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${ApiEndpoint.baseUrl()}/api/v1/devices?code=${URLEncoder.encode(code, "UTF-8")}")
                .get()
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
                ?: return@withContext DevicesResult(false, "网络错误")
            val result = gson.fromJson(responseBody, DevicesResponse::class.java)

            if (result.code == 0) {
                // A missing device list becomes empty and a missing limit becomes 3, which matches
                // DevicesResult's own defaults.
                DevicesResult(true, null, result.devices ?: emptyList(), result.maxDevices ?: 3)
            } else {
                DevicesResult(false, result.msg)
            }
        } catch (_: Exception) {
            DevicesResult(false, "网络连接失败")
        }
    }

    /**
     * Every field goes into one editor and is applied together, so the flag, type, code, check
     * time and expiry are written as one batch.
     */
    private fun saveActivation(code: String, type: String, expiresAt: String?) {
        val editor = prefs.edit()
            .putBoolean(KEY_ACTIVATED, true)
            .putString(KEY_TYPE, type)
            .putString(KEY_CODE, code)
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())

        // 确保 expiresAt 不为 null
        if (expiresAt != null) {
            // If the expiry cannot be parsed, KEY_EXPIRES_AT is left untouched, so an expiry
            // stored for an earlier license stays in effect.
            try {
                val sdf = java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss",
                    java.util.Locale.getDefault()
                )
                val ts = sdf.parse(expiresAt)?.time
                if (ts != null) {
                    editor.putLong(KEY_EXPIRES_AT, ts)
                }
            } catch (_: Exception) {}
        } else {
            // 永久激活，清除过期时间
            editor.putLong(KEY_EXPIRES_AT, 0L)
        }

        editor.apply()
    }

    /**
     * The code is kept so getSavedCode still works after deactivation, and the check time is
     * stamped, so needsOnlineCheck returns false for the next five days.
     */
    private fun clearActivation() {
        prefs.edit()
            .putBoolean(KEY_ACTIVATED, false)
            .remove(KEY_TYPE)
            .remove(KEY_EXPIRES_AT)
            // 保留 KEY_CODE
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            .apply()
    }

    // ============ 数据类 ============

    data class ActivationResult(val success: Boolean, val message: String)
    /**
     * The defaults let failure results be built from only the success flag and the message.
     */
    data class DevicesResult(
        val success: Boolean,
        val message: String?,
        val devices: List<DeviceInfo> = emptyList(),
        val maxDevices: Int = 3
    )

    /**
     * Gson matches fields by name, so only expires_at needs a SerializedName mapping; the expiry
     * stays a raw string until saveActivation parses it.
     */
    data class ActivateResponse(
        val code: Int,
        val msg: String?,
        val type: String?,
        @SerializedName("expires_at") val expiresAt: String?
    )

    /**
     * activated and expired are nullable, so checkOnline can tell an explicit false apart from a
     * missing field.
     */
    data class CheckResponse(
        val code: Int,
        val activated: Boolean?,
        val type: String?,
        val expired: Boolean?,
        val msg: String?,
        @SerializedName("expires_at") val expiresAt: String?
    )

    /**
     * Used for unbind responses, where only the status code and message matter.
     */
    data class BaseResponse(
        val code: Int,
        val msg: String?
    )

    /**
     * Unlike the local cache, which stores epoch milliseconds, the dates here are kept as the
     * server's strings.
     */
    data class DeviceInfo(
        @SerializedName("device_id") val deviceId: String,
        @SerializedName("device_name") val deviceName: String?,
        @SerializedName("activated_at") val activatedAt: String?,
        @SerializedName("expires_at") val expiresAt: String?
    )

    /**
     * A null devices or max_devices field is replaced with a default in getDevices.
     */
    data class DevicesResponse(
        val code: Int,
        val msg: String?,
        @SerializedName("max_devices") val maxDevices: Int?,
        val devices: List<DeviceInfo>?
    )
}
