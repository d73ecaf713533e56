package com.sydeRo.app.ui.list

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.export.PdfTaskManager
import com.sydeRo.app.ui.AboutDialog
import com.sydeRo.app.ui.BackupRestoreScreen
import com.sydeRo.app.ui.DebugScreen
import com.sydeRo.app.ui.PdfViewerDialog
import com.sydeRo.app.ui.ReviewBookScreen
import com.sydeRo.app.ui.theme.AppBackground
import com.sydeRo.app.ui.theme.BackgroundSettingScreen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun MistakeListScreen(
    mistakes: List<MistakeWithTag>,
    tags: List<Tag>,
    startDate: String,
    endDate: String,
    selectedTagIds: Set<Long>,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    onTagToggle: (Long) -> Unit,
    onTagClearAll: () -> Unit,
    onExportPdf: () -> Unit,
    onDeleteMistake: (MistakeWithTag) -> Unit,
    onChangeTag: (MistakeWithTag, Long) -> Unit = { _, _ -> },
    onSetSource: (MistakeWithTag, Long) -> Unit = { _, _ -> },
    onCreateSource: (String, String) -> Unit = { _, _ -> },
    onCreateSourceAndLink: (String, MistakeWithTag) -> Unit = { _, _ -> },
    onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit = { _, _ -> },
    onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit = { _, _ -> },
    onReuseSourceAndLinkBatch: (MistakeGroup, List<MistakeWithTag>) -> Unit = { _, _ -> },
    groups: List<MistakeGroup> = emptyList(),
    onBatchDelete: (List<MistakeWithTag>) -> Unit = {},
    onBatchChangeTag: (List<MistakeWithTag>, Long) -> Unit = { _, _ -> },
    onBatchSetSource: (List<MistakeWithTag>, Long) -> Unit = { _, _ -> },
    allMistakes: List<MistakeWithTag> = emptyList(),
    multiSelectModeState: () -> Boolean = { false },
    setMultiSelectMode: (Boolean) -> Unit = {},
    onNavigateBack: () -> Unit = {},
    onUpdateNote: (String, String) -> Unit = { _, _ -> },
    searchKeyword: String = "",
    onSearchKeywordChange: (String) -> Unit = {},
    searchResults: List<MistakeWithTag> = emptyList(),
    isActivated: Boolean = false,
    onShowActivation: () -> Unit = {},
    notifications: List<Notification> = emptyList(),
    unreadNotificationCount: Int = 0,
    onEnterMessages: () -> Unit = {},
    onUnreadSnapshot: suspend () -> Set<String> = { emptySet() }
) {
    val showDatePicker = remember { mutableStateOf(false) }
    val isPickingStart = remember { mutableStateOf(true) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showImageViewer = remember { mutableStateOf<String?>(null) }
    // The initial value is the time of first composition. The key is handed down to the list as
    // imageRefreshKey.
    val imageRefreshKey = remember { mutableLongStateOf(System.currentTimeMillis()) }

    val isExporting = remember { mutableStateOf(false) }
    var pdfPreviewPath by remember { mutableStateOf<String?>(null) }

    val sourceItem = remember { mutableStateOf<MistakeWithTag?>(null) }

    val changeTagItem = remember { mutableStateOf<MistakeWithTag?>(null) }

    // Batch selection mode / 批量管理模式
    val isMultiSelectMode = multiSelectModeState()
    var selectedItems = remember { mutableStateListOf<Long>() }
    val showBatchTagDialog = remember { mutableStateOf(false) }
    val showBatchSourceDialog = remember { mutableStateOf(false) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }

    // 长按拖动多选
    var cardBounds = remember { mutableStateMapOf<Long, android.graphics.RectF>() }
    var dragProcessedIds = remember { mutableStateListOf<Long>() }

    // This is enabled only while multi-select is on. Back then leaves that mode through
    // exitMultiSelect, which is also given the selection list, instead of leaving the screen.
    BackHandler(isMultiSelectMode) { exitMultiSelect(setMultiSelectMode, selectedItems) }

    // This is created once and reused across recompositions. MistakeListScreenContent and the restore
    // callback share the same instance.
    val activationService = remember { ActivationService(context) }
    // This is a second scope with the same lifetime as `scope`: launches in either are cancelled
    // when this screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // === Export and About pages / 导出与关于 ===
    val showExportPage = remember { mutableStateOf(false) }
    val showAboutPage = remember { mutableStateOf(false) }
    // === Debug page / 调试 ===
    var showDebugPage by remember { mutableStateOf(false) }
    // === Backup/Restore page / 备份与恢复 ===
    val showBackupRestorePage = remember { mutableStateOf(false) }
    // === Review Book page / 复习本 ===
    val showReviewBookPage = remember { mutableStateOf(false) }
    // This is shared by the drawer and the export page. ReviewBookScreen gets only the current
    // Boolean, read at composition.
    val reviewBookAutoGenerate = remember { mutableStateOf(false) }
    // === Background setting / APP 背景设置 ===
    var showBackgroundSetting by remember { mutableStateOf(false) }
    // The key starts at 0. It only ever changes to a current timestamp when the background setting
    // page closes, so every close hands AppBackground a new value.
    var bgRefreshKey by remember { mutableLongStateOf(0L) }
    // === Message list / 消息通知 ===
    val showMessageList = remember { mutableStateOf(false) }
    // The same state object goes to MistakeListScreenContent, which also receives onUnreadSnapshot, and
    // to MessageListSection. Both therefore read one shared set.
    val unreadSnapshot = remember { mutableStateOf<Set<String>>(emptySet()) }

    // === Global Search / 全局搜索 ===
    val showSearchResults = remember { mutableStateOf(false) }
    // The search field's focus state also switches AppBackground to transparent surfaces.
    val isSearchFocused = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // With BackHandler, the most recently composed enabled handler runs first. The page handlers
    // composed further down take precedence over this one and over the multi-select handler.
    BackHandler(showSearchResults.value) {
        showSearchResults.value = false
        focusManager.clearFocus()
    }

    // === Side drawer state / 侧边栏状态 ===
    val drawerState = androidx.compose.material3.rememberDrawerState(
        androidx.compose.material3.DrawerValue.Closed
    )

    // === Backup (all data) / 备份（全部数据）===
    val isBackingUp = remember { mutableStateOf(false) }
    var showRestorePicker by remember { mutableStateOf(false) }

    // PDF 导出偏好 / PDF export preferences
    val prefs = remember { context.getSharedPreferences("mistake_note", android.content.Context.MODE_PRIVATE) }
    // These are read from preferences once per composition lifetime. The default quality of 1200
    // matches the "清晰" entry in qualityOptions, and notes are on by default.
    val selectedQuality = remember { mutableIntStateOf(prefs.getInt("pdf_quality", 1200)) }
    val exportWithErasure = remember { mutableStateOf(prefs.getBoolean("pdf_erasure", false)) }
    val exportWithNotes = remember { mutableStateOf(prefs.getBoolean("pdf_notes", true)) }
    // Each pair is a label and a quality value. The value is what goes into selectedQuality.
    val qualityOptions = listOf("极速" to 500, "标准" to 800, "清晰" to 1200, "高清" to 1600, "原图" to 2500)
    val pdfTaskManager = remember { PdfTaskManager.getInstance(context) }

    val restoreLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A null uri means the picker was dismissed, and nothing happens. The restore runs on
            // the IO dispatcher in a scope tied to this screen, so leaving composition cancels it.
            coroutineScope.launch(Dispatchers.IO) {
                restoreBackup(context, uri, activationService)
            }
        }
    }
    // The flag is cleared before launching, during composition, so the next recomposition does not
    // open the file picker a second time. Each request therefore opens exactly one picker.
    if (showRestorePicker) {
        showRestorePicker = false
        restoreLauncher.launch("application/zip")
    }

    pdfPreviewPath?.let { path ->
        PdfViewerDialog(
            path = path,
            title = "导出预览",
            onDismiss = { pdfPreviewPath = null },
            onShare = {
                val file = File(path)
                if (file.exists()) {
                    // The authority has to match the one the FileProvider is registered under, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    context.startActivity(android.content.Intent.createChooser(
                        android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            type = "application/pdf"
                            putExtra(android.content.Intent.EXTRA_STREAM, uri)
                            // Without this grant, the receiving app cannot open the content URI.
                            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }, "分享错题PDF"))
                }
            }
        )
    }

    // PDF 导出页面
    if (showExportPage.value) {
        // These copies are seeded from the main filter when the export page opens. Edits made
        // during export never touch the list's own filter. Because they are remembered inside this
        // branch, they are dropped on close and reseeded on the next open.
        val exportStartDate = remember { mutableStateOf(startDate) }
        val exportEndDate = remember { mutableStateOf(endDate) }
        val exportTagIds = remember { mutableStateOf(selectedTagIds) }
        // Turning off the platform default width lets the Surface below fill the whole screen.
        Dialog(onDismissRequest = { showExportPage.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                ExportPageContent(
                    showExportPage = showExportPage,
                    allMistakes = allMistakes,
                    context = context,
                    exportStartDate = exportStartDate,
                    exportEndDate = exportEndDate,
                    exportTagIds = exportTagIds,
                    selectedQuality = selectedQuality,
                    exportWithErasure = exportWithErasure,
                    exportWithNotes = exportWithNotes,
                    mistakes = mistakes,
                    mainStartDate = startDate,
                    mainEndDate = endDate,
                    mainTagIds = selectedTagIds,
                    tags = tags,
                    pdfTaskManager = pdfTaskManager,
                    reviewBookAutoGenerate = reviewBookAutoGenerate,
                    showReviewBookPage = showReviewBookPage,
                    isExporting = isExporting,
                    qualityOptions = qualityOptions,
                    prefs = prefs
                )
            }
        }
    }

    // 侧边栏 / Hamburger Drawer
    androidx.compose.material3.ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            androidx.compose.material3.ModalDrawerSheet(
                modifier = Modifier.width(280.dp)
            ) {
                MistakeListDrawerContent(
                    scope = scope,
                    drawerState = drawerState,
                    showExportPageState = showExportPage,
                    reviewBookAutoGenerateState = reviewBookAutoGenerate,
                    showReviewBookPageState = showReviewBookPage,
                    showBackupRestorePageState = showBackupRestorePage,
                    isActivated = isActivated,
                    onShowActivation = onShowActivation,
                    listContext = context,
                    showAboutPageState = showAboutPage
                )
            }
        }
    ) {
    // === 背景包裹错题列表 ===
    AppBackground(
        refreshKey = bgRefreshKey,
        forceTransparentSurfaces = isSearchFocused.value
    ) {

        MistakeListScreenContent(
            showBatchTagDialog = showBatchTagDialog,
            groups = groups,
            showBatchSourceDialog = showBatchSourceDialog,
            showBatchDeleteConfirm = showBatchDeleteConfirm,
            showDatePicker = showDatePicker,
            isMultiSelectMode = isMultiSelectMode,
            tags = tags,
            searchKeyword = searchKeyword,
            searchResults = searchResults,
            mistakes = mistakes,
            setMultiSelectMode = setMultiSelectMode,
            selectedItems = selectedItems,
            scope = scope,
            drawerState = drawerState,
            onSearchKeywordChange = onSearchKeywordChange,
            showSearchResults = showSearchResults,
            isSearchFocused = isSearchFocused,
            unreadNotificationCount = unreadNotificationCount,
            coroutineScope = coroutineScope,
            onUnreadSnapshot = onUnreadSnapshot,
            onEnterMessages = onEnterMessages,
            unreadSnapshot = unreadSnapshot,
            showMessageList = showMessageList,
            isBackingUp = isBackingUp,
            isExporting = isExporting,
            selectedTagIds = selectedTagIds,
            startDate = startDate,
            endDate = endDate,
            isPickingStart = isPickingStart,
            onTagClearAll = onTagClearAll,
            onTagToggle = onTagToggle,
            activationService = activationService,
            showImageViewer = showImageViewer,
            dragProcessedIds = dragProcessedIds,
            cardBounds = cardBounds,
            onDeleteMistake = onDeleteMistake,
            changeTagItem = changeTagItem,
            imageRefreshKey = imageRefreshKey,
            listContext = context,
            onBatchChangeTag = onBatchChangeTag,
            onReuseSourceAndLinkBatch = onReuseSourceAndLinkBatch,
            onBatchSetSource = onBatchSetSource,
            onCreateSourceAndLinkBatch = onCreateSourceAndLinkBatch,
            onBatchDelete = onBatchDelete,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onUpdateNote = onUpdateNote,
            sourceItem = sourceItem,
            onChangeTag = onChangeTag,
            onSetSource = onSetSource,
            onReuseSourceAndLink = onReuseSourceAndLink,
            onCreateSourceAndLink = onCreateSourceAndLink
        )
    }

    // === About/Settings page ===
    if (showAboutPage.value) {
        // The second and third callbacks close this dialog before opening the next page, so the
        // two overlays never show together.
        AboutDialog(
            { showAboutPage.value = false },
            {
                showAboutPage.value = false
                showBackgroundSetting = true
            },
            {
                showAboutPage.value = false
                showDebugPage = true
            }
        )
    }
    // === Review Book page ===
    if (showReviewBookPage.value) {
        // This handler exists only while the page is shown, so back closes the page rather than
        // acting on the list.
        BackHandler { showReviewBookPage.value = false }
        ReviewBookScreen(
            { showReviewBookPage.value = false },
            tags,
            startDate,
            endDate,
            selectedTagIds,
            reviewBookAutoGenerate.value)
    }

    // === Backup/Restore page ===
    if (showBackupRestorePage.value) {
        BackHandler { showBackupRestorePage.value = false }
        BackupRestoreScreen(
            { showBackupRestorePage.value = false },
            allMistakes.size,
            allMistakes.map { it.mistake.date })
    }
    // === Debug page ===
    if (showDebugPage) {
        BackHandler { showDebugPage = false }
        DebugScreen { showDebugPage = false }
    }
    // === Background Setting page ===
    if (showBackgroundSetting) {
        // Closing the page bumps the key so the background reloads
        BackHandler {
            showBackgroundSetting = false
            bgRefreshKey = System.currentTimeMillis()
        }
        // This close callback must do the same two steps as the back handler above. Otherwise one
        // way out would skip the background reload.
        BackgroundSettingScreen {
            showBackgroundSetting = false
            bgRefreshKey = System.currentTimeMillis()
        }
    }
    // === Message List page / 消息列表 ===
    if (showMessageList.value) {
        BackHandler { showMessageList.value = false }
        // The full-size Surface in the background colour hides the list underneath while messages
        // are shown.
        androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            MessageListSection(
                notifications = notifications,
                showMessageList = showMessageList,
                unreadSnapshot = unreadSnapshot )
        }
    }
    }
}
