package com.sydeRo.app.testing

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.data.db.MistakeDatabase
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new SydeRoApp and data folder but keeps the app's own static
 * singletons; this drops the database singleton so the test's app opens its own database.
 */
fun freshApp(): SydeRoApp {
    MistakeDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return ApplicationProvider.getApplicationContext()
}

/** Runs the main looper until [done] holds or [timeoutMs] passes; returns the last [done]. */
fun awaitMain(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return done()
}
