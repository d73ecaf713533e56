package com.sydeRo.app.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.sydeRo.app.net.ApiEndpoint
import com.sydeRo.stub.StandInServer
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in server on a free port, points the app's setting (api_endpoint_prefs) at it and
 * calls ApiEndpoint.init, so nothing reaches the built-in address; stops the server after the test.
 * Use `@get:Rule(order = 0) val standIn = StandIn()` (before any rule that launches an activity),
 * then `standIn.server.addNotification(...)` etc.
 */
class StandIn : ExternalResource() {
    lateinit var server: StandInServer
        private set

    override fun before() {
        server = StandInServer(0).start()
        val context: Context = ApplicationProvider.getApplicationContext()
        context.getSharedPreferences("api_endpoint_prefs", Context.MODE_PRIVATE).edit()
            .putString("current_domain", server.baseUrl)
            .putString("domain_list", Gson().toJson(listOf(server.baseUrl)))
            .remove("privacy_url")
            .commit()
        ApiEndpoint.init(context)
    }

    override fun after() = server.stop()
}

/** Polls [read] until it gives a non-null value, for at most [timeoutMs]. */
fun <T : Any> waitFor(timeoutMs: Long = 10_000, read: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        read()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(50)
    }
}
