package com.sydeRo.app

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** MainActivity started the way a launcher starts it: the manifest's MAIN/LAUNCHER intent. */
object AppStart {
    fun launch(): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<SydeRoApp>()
        return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }
}
