/*
 * Keeps the API base URL, chosen from a candidate domain list that starts as the built-in
 * fallback. init restores the saved list, privacy URL and current domain from shared preferences.
 * refresh pulls a new list from /api/v1/config, then probes each candidate's /api/v1/health and
 * moves to the first that answers. failover steps to the next candidate after request failures.
 * Changes made by refresh, failover and the config fetch are written back to the same preferences
 * so the next init restores them.
 */
package com.sydeRo.app.net

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ApiEndpoint {

    private const val PREFS = "api_endpoint_prefs"
    private const val KEY_CURRENT = "current_domain"
    private const val KEY_LIST = "domain_list"
    private const val KEY_PRIVACY = "privacy_url"
    private const val TAG = "ApiEndpoint"

    /**
     * Must stay non-empty, because first() is called on it and on candidates.
     */
    private val BUILT_IN = listOf(
        "http://203.0.113.10:8080"
    )

    private val gson = Gson()
    // 短超时
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Read and replaced from any thread without locks; candidates is only ever replaced by a
     * non-empty list.
     */
    @Volatile private var candidates: List<String> = BUILT_IN
    @Volatile private var current: String = BUILT_IN.first()
    @Volatile private var privacyCache: String? = null

    // init() 前直接调用也安全。
    fun baseUrl(): String = current.trimEnd('/')

    // 隐私政策地址来源同 config（/api/v1/config 的 privacy_url），没有则用当前域名下的 /privacy.html。
    fun privacyUrl(): String =
        privacyCache?.takeIf { it.isNotBlank() } ?: (current.trimEnd('/') + "/privacy.html")

    fun init(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = sp.getString(KEY_LIST, null)
        if (!list.isNullOrBlank()) {
            try {
                val parsed: List<String> = gson.fromJson(list, object : TypeToken<List<String>>() {}.type)
                if (parsed.isNotEmpty()) candidates = parsed
            } catch (_: Exception) { /* 损坏则沿用内置兜底 */ }
        }
        privacyCache = sp.getString(KEY_PRIVACY, null)
        // A saved domain is used even if it is no longer in candidates; failover then finds index
        // -1 and moves to the first candidate.
        current = sp.getString(KEY_CURRENT, null)?.takeIf { it.isNotBlank() } ?: candidates.first()
    }

    // 重拉域名列表（成功则持久化），再从头探测一个可用域名。
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
        val fetched = fetchConfig(context)
        if (!fetched.isNullOrEmpty()) {
            candidates = fetched
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LIST, gson.toJson(fetched)).apply()
        }
        // The first healthy domain in list order wins, even if current is also healthy.
        for (d in candidates.distinct()) {
            if (probe(d)) {
                if (d != current) {
                    current = d
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_CURRENT, d).apply()
                    Log.i(TAG, "switch to $d")
                }
                return@withContext
            }
        }
        // 全挂：保留上次的 current。
    }

    // 当前域名请求全挂时切下一个。返回是否确实换了域名。
    fun failover(context: Context): Boolean {
        val list = candidates.distinct()
        val idx = list.indexOf(current)
        // With list [a, b, c] and current c, index 2 plus 1 is past the end, so it wraps to a;
        // with a one-entry list, next equals current and the result is false.
        val next = list.getOrNull(idx + 1) ?: list.firstOrNull()
        if (next != null && next != current) {
            current = next
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CURRENT, next).apply()
            Log.w(TAG, "failover to $next")
            return true
        }
        return false
    }

    private data class ConfigData(val domains: List<String>? = null, @SerializedName("privacy_url") val privacyUrl: String? = null)
    private data class ConfigResponse(val code: Int = -1, val msg: String? = null, val data: ConfigData? = null)

    // 遍历候选：单个失败就试下一个。
    private fun fetchConfig(context: Context): List<String>? {
        /**
         * The current domain is asked first, then the rest in order.
         */
        for (d in (listOf(current) + candidates).distinct()) {
            try {
                val resp = client.newCall(
                    Request.Builder().url(d.trimEnd('/') + "/api/v1/config").get().build()
                ).execute()
                resp.use {
                    if (it.isSuccessful) {
                        // A null body leaves use and moves on to the next domain.
                        val text = it.body?.string() ?: return@use
                        val cfg = gson.fromJson(text, ConfigResponse::class.java)
                        // The privacy URL is saved on its own, so a reply with code 0 and
                        // privacy_url but no domains still updates it before the loop tries the
                        // next domain.
                        if (cfg?.code == 0 && !cfg.data?.privacyUrl.isNullOrBlank()) {
                            privacyCache = cfg.data?.privacyUrl
                            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putString(KEY_PRIVACY, privacyCache).apply()
                        }
                        val list = cfg?.data?.domains
                        // Blank entries are dropped; if all are blank, the empty result is ignored
                        // by refresh, just like a failure.
                        if (cfg?.code == 0 && !list.isNullOrEmpty()) return list.filter { s -> s.isNotBlank() }
                    }
                }
            } catch (_: Exception) { /* 试下一个候选 */ }
        }
        return null
    }

    private fun probe(baseUrl: String): Boolean {
        return try {
            val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/v1/health").get().build()
            // Any 2xx reply counts as healthy; a timeout after 5 s or any other exception counts
            // as down.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }
}
