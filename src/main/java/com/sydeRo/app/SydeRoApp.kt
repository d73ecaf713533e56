/*
 * Creates the app's shared objects once per process and installs a crash handler at startup. The
 * database, repository and services are lazy, so each is built on first access. OCR work is given
 * the same app-wide coroutine scope.
 */
package com.sydeRo.app

import android.app.Application
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.MistakeDatabase
import com.sydeRo.app.data.repository.MistakeRepository
import com.sydeRo.app.net.ApiEndpoint
import com.sydeRo.app.notification.NotificationService
import com.sydeRo.app.ocr.OcrService
import com.sydeRo.app.util.CrashHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the app-wide singletons. onCreate sends nothing over the network: polling and the
 * endpoint refresh start with MainActivity.
 */
class SydeRoApp : Application() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val database: MistakeDatabase by lazy { MistakeDatabase.getDatabase(this) }
    val repository: MistakeRepository by lazy {
        // Touching repository first opens the database, since all three DAOs come from it.
        MistakeRepository(database.mistakeDao(), database.tagDao(), database.groupDao())
    }
    val ocrService: OcrService by lazy { OcrService(this, repository, applicationScope) }
    val activationService: ActivationService by lazy { ActivationService(this) }
    val notificationService: NotificationService by lazy { NotificationService(this) }

    override fun onCreate() {
        super.onCreate()
        // Set before ApiEndpoint.init, so an exception thrown there, or later on any thread
        // without its own handler, reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))
        ApiEndpoint.init(this)
    }
}
