package com.sydeRo.app.testing

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.data.db.MistakeDatabase
import com.sydeRo.app.export.PdfTaskManager
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new SydeRoApp and data folder but keeps the app's own static
 * singletons; this drops them (the database and PdfTaskManager) so the test's app opens its own.
 */
fun resetSingletons() {
    for ((cls, name) in listOf(MistakeDatabase::class.java to "INSTANCE", PdfTaskManager::class.java to "instance")) {
        val f = cls.getDeclaredField(name).apply { isAccessible = true }
        (f.get(null) as? MistakeDatabase)?.close()
        f.set(null, null)
    }
}

fun freshApp(): SydeRoApp {
    resetSingletons()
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
