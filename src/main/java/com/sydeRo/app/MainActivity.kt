/*
 * Hosts the app's Compose entry point: MainActivity shows the privacy agreement until it is
 * accepted, then refreshes the API endpoint, starts notification polling and renders
 * MainNavigation. MainNavigation turns the view model's flows and the optional notification
 * service's flows into State holders. It passes the holders, not their values, to one remembered
 * MainNavGraph builder used by a NavHost that starts at "camera". Above the NavHost it draws the
 * limit dialog, the activation screen and the strong-notification dialog. A gallery launcher
 * copies the picked images into app storage and adds one mistake per image, but only when the add
 * quota allows it.
 */
package com.sydeRo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.sydeRo.app.activation.ActivationScreen
import com.sydeRo.app.activation.LimitReachedDialog
import com.sydeRo.app.net.ApiEndpoint
import com.sydeRo.app.notification.NotificationService
import com.sydeRo.app.ui.MainViewModel
import com.sydeRo.app.ui.PrivacyAgreementDialog
import com.sydeRo.app.ui.hasAgreedPrivacy
import com.sydeRo.app.ui.setPrivacyAgreed

/**
 * When notificationService is null, the notification states fall back to remembered empty lists
 * and a zero count. No strong dialog can then appear, and the dismiss call is skipped.
 */
@Composable
fun MainNavigation(
    viewModel: MainViewModel = viewModel(),
    notificationService: NotificationService? = null
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The route is null until the graph has a destination. Null differs from both "tags" and
    // "camera", so the bottom bar shows and the gallery callback navigates to camera.
    val currentRoute = navBackStackEntry?.destination?.route

    // The graph reads these holders' values in its own destinations.
    val tagsState = viewModel.tags.collectAsStateWithLifecycle()
    // The gallery callback reads tags through this delegate when it runs, so it sees the tag list
    // as it is at that moment.
    val tags by tagsState
    val groupsState = viewModel.groups.collectAsStateWithLifecycle()
    val filteredMistakesState = viewModel.filteredMistakes.collectAsStateWithLifecycle()
    val filteredMistakes by filteredMistakesState
    // Collected here, not only on the list page, so that the add limit counts every mistake.
    viewModel.allMistakes.collectAsStateWithLifecycle()
    val startDateState = viewModel.startDate.collectAsStateWithLifecycle()
    val endDateState = viewModel.endDate.collectAsStateWithLifecycle()
    val selectedTagIdsState = viewModel.selectedTagIds.collectAsStateWithLifecycle()

    // 通知相关状态收集
    val pendingStrongNotifications by notificationService?.pendingStrongNotifications?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf(emptyList<com.sydeRo.app.data.db.entities.Notification>()) }

    // These flows need an initial value, so the notification list starts empty and the unread
    // count starts at 0 until the service emits.
    val allNotificationsState = notificationService?.allNotifications?.collectAsStateWithLifecycle(initialValue = emptyList())
        ?: remember { mutableStateOf(emptyList<com.sydeRo.app.data.db.entities.Notification>()) }

    val unreadCountState = notificationService?.unreadCount?.collectAsStateWithLifecycle(initialValue = 0)
        ?: remember { mutableStateOf(0) }
    val context = LocalContext.current

    // 导出结果收集
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collection runs for as long as MainNavigation stays composed and is
        // not restarted on recomposition.
        viewModel.exportResult.collect(ExportResultCollector(context, viewModel))
    }

    // 多选模式状态（UI层面）
    val isListMultiSelectModeState = remember { mutableStateOf(false) }
    // The bottom bar reads this value, and the same holder is handed to the graph, so both see the
    // same multi-select flag.
    val isListMultiSelectMode by isListMultiSelectModeState

    // ===== 激活系统 =====
    val isActivatedState = viewModel.isActivated.collectAsStateWithLifecycle()
    val isActivated by isActivatedState
    val showActivationPage by viewModel.showActivationPage.collectAsStateWithLifecycle()
    val showLimitDialog by viewModel.showLimitDialog.collectAsStateWithLifecycle()
    val activationLoading by viewModel.activationLoading.collectAsStateWithLifecycle()
    val activationError by viewModel.activationError.collectAsStateWithLifecycle()

    // 图库多选Launcher
    val galleryNavLauncher = rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // 配额检查
            if (!viewModel.canAddMistake()) {
                // If the quota is reached, nothing is copied and no navigation happens, even
                // though images were picked.
                viewModel.showLimitDialogIfNeeded()
                return@rememberLauncherForActivityResult
            }

            // The preference stores -1 when unset. Any id that is not positive, for example 0,
            // falls back to the first tag. If there are no tags at all, the picked images are
            // dropped without any message.
            val prefs = context.getSharedPreferences("mistake_note", android.content.Context.MODE_PRIVATE)
            val lastTagId = prefs.getLong("last_selected_tag_id", -1L)
            val defaultTagId = if (lastTagId > 0) lastTagId else {
                val tag = tags.firstOrNull() ?: return@rememberLauncherForActivityResult
                tag.id
            }
            // successCount goes up only for files that were added. It also works as the filename
            // suffix, so two images copied in the same millisecond still get names like _0 and _1.
            var successCount = 0
            uris.forEach { uri ->
                try {
                    val timestamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmssSSS", java.util.Locale.getDefault()).format(java.util.Date())
                    val filename = "mistake_${timestamp}_${successCount}.jpg"
                    // Images are grouped into images/yyyy-MM folders under filesDir. mkdirs is
                    // harmless when the folder already exists.
                    val monthDir = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(java.util.Date())
                    val imageDir = java.io.File(context.filesDir, "images/$monthDir")
                    imageDir.mkdirs()
                    val imageFile = java.io.File(imageDir, filename)
                    // If the resolver returns null, nothing is written. The file then does not
                    // exist, and the check below skips this URI.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        java.io.FileOutputStream(imageFile).use { output -> input.copyTo(output) }
                    }
                    // Only a file that exists and is not empty becomes a mistake. An empty copy is
                    // never added.
                    if (imageFile.exists() && imageFile.length() > 0) {
                        viewModel.addMistake(imageFile.absolutePath, defaultTagId)
                        successCount++
                    }
                } catch (_: Exception) { }
            }
            if (successCount > 0) {
                android.widget.Toast.makeText(context, "已添加 $successCount 题", android.widget.Toast.LENGTH_SHORT).show()
            }
            // The route here is the one seen at the last composition. launchSingleTop keeps
            // repeated picks from stacking several camera entries.
            if (currentRoute != "camera") {
                navController.navigate("camera") {
                    launchSingleTop = true
                }
            }
        }
    }

    Scaffold(
        containerColor = Color.Transparent,
        bottomBar = {
            if (currentRoute != "tags" && !isListMultiSelectMode) {
                // The bar is hidden on the tags route and while list multi-select is on, and shown
                // everywhere else, including when the route is null.
                NavigationBar(
                    modifier = Modifier.navigationBarsPadding()
                ) {
                    MainNavigationBar(
                        currentRoute = currentRoute,
                        navController = navController
                    )
                }
            }
        }
    ) { innerPadding ->
        // One remembered graph instance, so NavHost does not rebuild the graph on recomposition.
        val graph = remember(viewModel, navController, galleryNavLauncher, notificationService) {
            // The remember keys include none of these holders. The builder stays current because
            // it reads values through the holders and never keeps the values themselves.
            MainNavGraph(
                tagsState = tagsState,
                viewModel = viewModel,
                navController = navController,
                galleryNavLauncher = galleryNavLauncher,
                isListMultiSelectModeState = isListMultiSelectModeState,
                mistakesState = filteredMistakesState,
                groupsState = groupsState,
                startDateState = startDateState,
                endDateState = endDateState,
                selectedTagIdsState = selectedTagIdsState,
                isActivatedState = isActivatedState,
                allNotificationsState = allNotificationsState,
                unreadCountState = unreadCountState,
                notificationService = notificationService
            )
        }
        // Only the bottom inset is applied, which keeps content clear of the navigation bar. The
        // Scaffold container is transparent.
        NavHost(
            navController = navController,
            startDestination = "camera",
            modifier = Modifier.padding(bottom = innerPadding.calculateBottomPadding()),
            builder = graph
        )
    }

    // 激活限制弹窗
    if (showLimitDialog) {
        // The count shown is the size of the filtered list collected above, not the full mistake
        // list.
        LimitReachedDialog(
            currentCount = filteredMistakes.size,
            reason = viewModel.limitReason,
            onActivate = {
                viewModel.dismissLimitDialog()
                viewModel.showActivation()
            },
            onDismiss = {
                viewModel.dismissLimitDialog()
            }
        )
    }

    // 激活全屏页面
    if (showActivationPage) {
        // activationSuccess is collected only while the activation page is shown.
        val activationSuccess by viewModel.activationSuccess.collectAsStateWithLifecycle()
        // While the page is shown, the back gesture dismisses it through the view model.
        BackHandler {
            viewModel.dismissActivation()
        }
        ActivationScreen(
            isActivated = isActivated,
            activationType = viewModel.activationType,
            expiresAt = viewModel.expiresAt,
            onActivate = { code -> viewModel.activate(code) },
            isLoading = activationLoading,
            error = activationError,
            success = activationSuccess,
            onDismiss = { viewModel.dismissActivation() }
        )
    }

    // 强通知弹窗
    val latestStrongNotification = pendingStrongNotifications.firstOrNull()
    // Only the first pending strong notification is shown. When the service's list no longer holds
    // it, the next one in the list is shown.
    if (latestStrongNotification != null) {
        com.sydeRo.app.notification.StrongNotificationDialog(
            notification = latestStrongNotification,
            onDismiss = {
                notificationService?.dismissDialog(latestStrongNotification.id)
            }
        )
    }
}

/**
 * The launcher: the privacy agreement until the user agrees (disagreeing leaves the app), then the
 * main navigation. Polling and the server address refresh start only after the agreement.
 */
class MainActivity : ComponentActivity() {
    /**
     * Everything after this runs inside Compose. The agreement flag decides which branch is
     * composed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The notification service comes from the application object, so it lives longer than this
        // activity.
        val app = application as SydeRoApp
        setContent {
            MaterialTheme {
                // The flag starts from the stored agreement, so users who agreed earlier go
                // straight to the main navigation.
                var agreed by remember { mutableStateOf(hasAgreedPrivacy(this)) }
                if (!agreed) {
                    PrivacyAgreementDialog(
                        onAgree = {
                            setPrivacyAgreed(this)
                            agreed = true
                        },
                        onDisagree = { finish() }
                    )
                } else {
                    // This effect runs once each time the agreed branch enters composition. That
                    // is right after the user agrees, or at launch when they agreed before. The
                    // endpoint refresh is called first, then polling starts.
                    LaunchedEffect(Unit) {
                        ApiEndpoint.refresh(applicationContext)
                        app.notificationService.startPolling()
                    }
                    // The view model comes from the default viewModel() call, so it is scoped to
                    // this activity.
                    MainNavigation(notificationService = app.notificationService)
                }
            }
        }
    }
}
