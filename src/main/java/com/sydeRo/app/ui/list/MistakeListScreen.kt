/*
 * Builds the main mistake list screen in Jetpack Compose, along with helpers shared by its parts.
 * MistakeListScreen holds its UI state as remembered holders: dialog flags, selected ids, export
 * preferences and page switches. It passes those holders to MistakeListScreenContent, the drawer
 * and the full-screen pages, which read and flip the same objects. Each secondary page below is
 * composed only while its flag is true, and it closes by clearing that flag. doExport turns export
 * choices into a PdfTask for PdfTaskManager and then opens the review book page. MistakeCard draws
 * one entry with its erasure overlay, and mergeImages stacks two image files into the first one on
 * disk.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.export.PdfTask
import com.sydeRo.app.export.PdfTaskManager
import com.sydeRo.app.ui.AboutDialog
import com.sydeRo.app.ui.BackupRestoreScreen
import com.sydeRo.app.ui.DebugScreen
import com.sydeRo.app.ui.PdfViewerDialog
import com.sydeRo.app.ui.sharePdf
import com.sydeRo.app.ui.ReviewBookScreen
import com.sydeRo.app.ui.theme.AppBackground
import com.sydeRo.app.ui.theme.BackgroundSettingScreen
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hosts the list screen and every page reachable from it. The data and the filter values come in
 * from the caller, and changes go back out only through the callbacks. The screen itself keeps
 * only view state: which dialog or page is open, which ids are selected, and the export settings.
 * Multi-select mode is owned by the caller. multiSelectModeState is read once per composition and
 * setMultiSelectMode writes it, so the local selection list must be cleared alongside it, which
 * exitMultiSelect does. The drawer wraps the background and the list, and pages flagged on are
 * composed after it inside the drawer's content.
 */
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
    onSetSource: (MistakeWithTag, Long?) -> Unit = { _, _ -> },
    onCreateSource: (String, String) -> Unit = { _, _ -> },
    onCreateSourceAndLink: (String, MistakeWithTag) -> Unit = { _, _ -> },
    onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit = { _, _ -> },
    onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit = { _, _ -> },
    onReuseSourceAndLinkBatch: (MistakeGroup, List<MistakeWithTag>) -> Unit = { _, _ -> },
    groups: List<MistakeGroup> = emptyList(),
    onBatchDelete: (List<MistakeWithTag>) -> Unit = {},
    onBatchChangeTag: (List<MistakeWithTag>, Long) -> Unit = { _, _ -> },
    onBatchSetSource: (List<MistakeWithTag>, Long?) -> Unit = { _, _ -> },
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
    // Shared with MistakeListScreenContent, which opens the date picker by setting this to true.
    val showDatePicker = remember { mutableStateOf(false) }
    // True means the next picked date is the start of the range, and false means it is the end.
    // startDate and endDate themselves change only through onStartDateChange and onEndDateChange.
    val isPickingStart = remember { mutableStateOf(true) }

    // This Context is also passed on as listContext, for toasts, preferences and the
    // ActivationService built below.
    val context = LocalContext.current
    // Used for drawer open and close animations, both in the drawer content and in the list
    // content.
    val scope = rememberCoroutineScope()
    // Holds the image path the viewer should show, or null when no viewer is open.
    val showImageViewer = remember { mutableStateOf<String?>(null) }
    // Passed down as the refreshKey of each card. Setting a new value changes the card's image
    // cache keys and re-runs its ErasureData.load, so edited files are drawn again. It starts at
    // the current time rather than zero.
    val imageRefreshKey = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Shared between the export page and the list content, so both see one busy flag.
    val isExporting = remember { mutableStateOf(false) }
    // When this is non-null, the PDF preview dialog below is shown for that file. Dismissing the
    // dialog sets it back to null.
    var pdfPreviewPath by remember { mutableStateOf<String?>(null) }

    // Holds one mistake or null. It is passed with the single-item source callbacks to
    // MistakeListScreenContent.
    val sourceItem = remember { mutableStateOf<MistakeWithTag?>(null) }

    // Holds the mistake whose tag is being changed, or null when no change is in progress. It is
    // paired with onChangeTag in the list content.
    val changeTagItem = remember { mutableStateOf<MistakeWithTag?>(null) }

    // Batch selection mode / 批量管理模式
    val isMultiSelectMode = multiSelectModeState()
    // Ids of selected mistakes, not the objects themselves. getSelectedMistakes maps them back
    // against a list, and toggleSelect leaves multi-select mode when the list becomes empty.
    var selectedItems = remember { mutableStateListOf<Long>() }
    // These three flags switch the batch tag, batch source and batch delete dialogs. The dialogs
    // act on the current selection through the onBatch* callbacks.
    val showBatchTagDialog = remember { mutableStateOf(false) }
    val showBatchSourceDialog = remember { mutableStateOf(false) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }

    // 长按拖动多选
    var cardBounds = remember { mutableStateMapOf<Long, android.graphics.RectF>() }
    // cardBounds maps mistake ids to card rectangles, and dragProcessedIds lists ids already
    // handled during a long-press drag. Both are owned here so that they survive recomposition of
    // the list content.
    var dragProcessedIds = remember { mutableStateListOf<Long>() }

    // Enabled only in multi-select mode, so back first leaves selection mode and empties the
    // selection. It does not navigate.
    BackHandler(isMultiSelectMode) { exitMultiSelect(setMultiSelectMode, selectedItems) }

    // This is created once and reused across recompositions. MistakeListScreenContent and the restore
    // callback share the same instance.
    val activationService = remember { ActivationService(context) }
    // This second scope runs the restore job on Dispatchers.IO. It is also passed to the list
    // content as coroutineScope, separate from the drawer's scope.
    val coroutineScope = rememberCoroutineScope()

    // === Export and About pages / 导出与关于 ===
    val showExportPage = remember { mutableStateOf(false) }
    // This flag is shared with the drawer, which opens the page. AboutDialog's callbacks close it.
    val showAboutPage = remember { mutableStateOf(false) }
    // === Debug page / 调试 ===
    var showDebugPage by remember { mutableStateOf(false) }
    // === Backup/Restore page / 备份与恢复 ===
    val showBackupRestorePage = remember { mutableStateOf(false) }
    // === Review Book page / 复习本 ===
    val showReviewBookPage = remember { mutableStateOf(false) }
    // Read by ReviewBookScreen as its last argument. The drawer receives this state, and doExport
    // sets it to false before opening the page.
    val reviewBookAutoGenerate = remember { mutableStateOf(false) }
    // === Background setting / APP 背景设置 ===
    var showBackgroundSetting by remember { mutableStateOf(false) }
    // A key for AppBackground. It starts at 0 and is replaced with a timestamp each time the
    // background setting page closes.
    var bgRefreshKey by remember { mutableLongStateOf(0L) }
    // === Message list / 消息通知 ===
    val showMessageList = remember { mutableStateOf(false) }
    // The same state object goes to MistakeListScreenContent, which also receives onUnreadSnapshot, and
    // to MessageListSection. Both therefore read one shared set.
    val unreadSnapshot = remember { mutableStateOf<Set<String>>(emptySet()) }

    // === Global Search / 全局搜索 ===
    val showSearchResults = remember { mutableStateOf(false) }
    // While the search field has focus, AppBackground is asked to force transparent surfaces.
    val isSearchFocused = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Enabled only while search results are visible. Back hides the results and drops keyboard
    // focus, so the next back press reaches the other handlers.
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
    // A one-shot request flag for the restore file picker, consumed further down.
    var showRestorePicker by remember { mutableStateOf(false) }

    // PDF 导出偏好 / PDF export preferences
    val prefs = remember { context.getSharedPreferences("mistake_note", android.content.Context.MODE_PRIVATE) }
    // The stored width in pixels for PDF images, defaulting to 1200, which matches the third entry
    // in qualityOptions. The erasure and notes flags on the next two lines default to false and
    // true when nothing is stored.
    val selectedQuality = remember { mutableIntStateOf(prefs.getInt("pdf_quality", 1200)) }
    val exportWithErasure = remember { mutableStateOf(prefs.getBoolean("pdf_erasure", false)) }
    val exportWithNotes = remember { mutableStateOf(prefs.getBoolean("pdf_notes", true)) }
    // Pairs a display label with the target image width it stands for. getQualityLabel searches
    // this list by width.
    val qualityOptions = listOf("极速" to 500, "标准" to 800, "清晰" to 1200, "高清" to 1600, "原图" to 2500)
    // Obtained with getInstance rather than constructed, so submitted tasks go to one shared
    // manager. doExport hands tasks to it.
    val pdfTaskManager = remember { PdfTaskManager.getInstance(context) }

    // Opens the system content picker. A null uri means the user backed out, and nothing happens
    // in that case. Otherwise restoreBackup runs off the main thread with the shared
    // activationService.
    val restoreLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The restore reads the chosen file, so it runs on the IO dispatcher instead of the
            // composition thread.
            coroutineScope.launch(Dispatchers.IO) {
                restoreBackup(context, uri, activationService)
            }
        }
    }
    // The flag is cleared before the launch, so one request opens the picker once rather than on
    // every recomposition while the flag stays true.
    if (showRestorePicker) {
        showRestorePicker = false
        restoreLauncher.launch("application/zip")
    }

    // The preview dialog exists only while a path is set. Sharing passes that same path to
    // sharePdf.
    pdfPreviewPath?.let { path ->
        PdfViewerDialog(
            path = path,
            title = "导出预览",
            onDismiss = { pdfPreviewPath = null },
            onShare = { sharePdf(context, path) }
        )
    }

    // PDF 导出页面
    if (showExportPage.value) {
        // These three copies are remembered inside the if block, so they are dropped when the page
        // closes. They are seeded again from the main filters each time it opens. Edits made on
        // the export page never change the list's own filters.
        val exportStartDate = remember { mutableStateOf(startDate) }
        val exportEndDate = remember { mutableStateOf(endDate) }
        val exportTagIds = remember { mutableStateOf(selectedTagIds) }
        // usePlatformDefaultWidth is false, so the dialog can take the full screen width, and the
        // Surface inside fills it.
        Dialog(onDismissRequest = { showExportPage.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Receives both the export-local filters and the main ones. It also gets the
                // preference store so choices can be saved, and the review book states that
                // doExport uses.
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
                // The drawer only flips page flags and calls onShowActivation, and it closes
                // itself through scope and drawerState.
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
    ) { bgContent ->

        bgContent.MistakeListScreenContent(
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
        // The three callbacks in order are: dismiss, open background settings, and open the debug
        // page. The last two close the about page first, so the two pages never stack.
        AboutDialog(
            { showAboutPage.value = false },
            {
                // Switches from the about page to the background setting page.
                showAboutPage.value = false
                showBackgroundSetting = true
            },
            {
                // Switches from the about page to the debug page.
                showAboutPage.value = false
                showDebugPage = true
            }
        )
    }
    // === Review Book page ===
    if (showReviewBookPage.value) {
        // Back closes the review book page. The list underneath keeps its state because none of it
        // is cleared.
        BackHandler { showReviewBookPage.value = false }
        // Arguments in order: close callback, tags, the main date range, the main tag filter, and
        // whether to generate automatically. doExport passes false for the last one.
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
        // Back closes the backup page, the same as its own close callback.
        BackHandler { showBackupRestorePage.value = false }
        // Given the total mistake count and every mistake's date, both taken from allMistakes
        // rather than from the filtered list.
        BackupRestoreScreen(
            { showBackupRestorePage.value = false },
            allMistakes.size,
            allMistakes.map { it.mistake.date })
    }
    // === Debug page ===
    if (showDebugPage) {
        // Back and the page's own close callback both just clear the debug flag.
        BackHandler { showDebugPage = false }
        DebugScreen { showDebugPage = false }
    }
    // === Background Setting page ===
    if (showBackgroundSetting) {
        // Closing the page bumps the key so the background reloads
        BackHandler {
            // The back path must match the close callback below. Both hide the page and replace
            // bgRefreshKey, so AppBackground reloads whatever was just chosen.
            showBackgroundSetting = false
            // A fresh timestamp makes the key differ from its previous value each time.
            bgRefreshKey = System.currentTimeMillis()
        }
        // The close callback from the page does the same two steps as back.
        BackgroundSettingScreen {
            showBackgroundSetting = false
            bgRefreshKey = System.currentTimeMillis()
        }
    }
    // === Message List page / 消息列表 ===
    if (showMessageList.value) {
        // Back hides the message list. The unread snapshot it shares with the list content is left
        // as is.
        BackHandler { showMessageList.value = false }
        // An opaque full-size surface, so the message list covers the screen behind it.
        androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Gets the same unreadSnapshot holder that MistakeListScreenContent fills through
            // onUnreadSnapshot, so both read one set of ids.
            MessageListSection(
                notifications = notifications,
                showMessageList = showMessageList,
                unreadSnapshot = unreadSnapshot )
        }
    }
    }
}

/**
 * Each of these private helpers reads or writes one state holder passed to it. They keep no state
 * of their own.
 */
private fun getShowDatePicker(showDatePicker: MutableState<Boolean>): Boolean = showDatePicker.value
private fun setShowDatePicker(showDatePicker: MutableState<Boolean>, value: Boolean) { showDatePicker.value = value }
private fun getIsPickingStart(isPickingStart: MutableState<Boolean>): Boolean = isPickingStart.value
private fun setIsPickingStart(isPickingStart: MutableState<Boolean>, value: Boolean) { isPickingStart.value = value }
private fun getShowImageViewer(showImageViewer: MutableState<String?>): String? = showImageViewer.value
private fun setShowImageViewer(showImageViewer: MutableState<String?>, value: String?) { showImageViewer.value = value }
private fun getImageRefreshKey(imageRefreshKey: MutableLongState): Long = imageRefreshKey.longValue
private fun setImageRefreshKey(imageRefreshKey: MutableLongState, value: Long) { imageRefreshKey.longValue = value }
private fun getIsExporting(isExporting: MutableState<Boolean>): Boolean = isExporting.value
private fun setIsExporting(isExporting: MutableState<Boolean>, value: Boolean) { isExporting.value = value }
private fun getPdfPreviewPath(pdfPreviewPath: MutableState<String?>): String? = pdfPreviewPath.value
private fun setPdfPreviewPath(pdfPreviewPath: MutableState<String?>, value: String?) { pdfPreviewPath.value = value }

private fun getSourceItem(sourceItem: MutableState<MistakeWithTag?>): MistakeWithTag? = sourceItem.value
private fun setSourceItem(sourceItem: MutableState<MistakeWithTag?>, value: MistakeWithTag?) { sourceItem.value = value }
private fun getChangeTagItem(changeTagItem: MutableState<MistakeWithTag?>): MistakeWithTag? = changeTagItem.value
private fun setChangeTagItem(changeTagItem: MutableState<MistakeWithTag?>, value: MistakeWithTag?) { changeTagItem.value = value }

// ── 多选 ────────────────────────────────────────────────
private fun getShowBatchTagDialog(showBatchTagDialog: MutableState<Boolean>): Boolean = showBatchTagDialog.value
private fun setShowBatchTagDialog(showBatchTagDialog: MutableState<Boolean>, value: Boolean) { showBatchTagDialog.value = value }
private fun getShowBatchSourceDialog(showBatchSourceDialog: MutableState<Boolean>): Boolean = showBatchSourceDialog.value
private fun setShowBatchSourceDialog(showBatchSourceDialog: MutableState<Boolean>, value: Boolean) { showBatchSourceDialog.value = value }
private fun getShowBatchDeleteConfirm(showBatchDeleteConfirm: MutableState<Boolean>): Boolean = showBatchDeleteConfirm.value
private fun setShowBatchDeleteConfirm(showBatchDeleteConfirm: MutableState<Boolean>, value: Boolean) { showBatchDeleteConfirm.value = value }

/**
 * Turns the caller's mode off and then empties the local selection, so no ids are left over when
 * selection starts again.
 */
internal fun exitMultiSelect(setMultiSelectMode: (Boolean) -> Unit, selectedItems: SnapshotStateList<Long>) { setMultiSelectMode(false); selectedItems.clear() }
/**
 * Adds the id if it is absent and removes it if it is present. If the list ends up empty,
 * multi-select mode ends. For example, with only id 5 selected, toggling 5 empties the list and
 * calls exitMultiSelect.
 */
internal fun toggleSelect(selectedItems: SnapshotStateList<Long>, setMultiSelectMode: (Boolean) -> Unit, id: Long) {
    if (selectedItems.contains(id)) selectedItems.remove(id) else selectedItems.add(id)
    if (selectedItems.isEmpty()) exitMultiSelect(setMultiSelectMode, selectedItems)
}
/**
 * Keeps the order of mistakes, not the order of selection. Selected ids with no matching entry in
 * mistakes are dropped, and each check is a linear search of selectedItems.
 */
internal fun getSelectedMistakes(mistakes: List<MistakeWithTag>, selectedItems: SnapshotStateList<Long>) = mistakes.filter { it.mistake.id in selectedItems }

// ── 导出页面 ────────────────────────────────────────────────
private fun getShowExportPage(showExportPage: MutableState<Boolean>): Boolean = showExportPage.value
private fun setShowExportPage(showExportPage: MutableState<Boolean>, value: Boolean) { showExportPage.value = value }

// ── 关于页面 ────────────────────────────────────────────────
private fun getShowAboutPage(showAboutPage: MutableState<Boolean>): Boolean = showAboutPage.value
private fun setShowAboutPage(showAboutPage: MutableState<Boolean>, value: Boolean) { showAboutPage.value = value }

// ── 调试页面 ────────────────────────────────────────────────
private fun getShowDebugPage(showDebugPage: MutableState<Boolean>): Boolean = showDebugPage.value
private fun setShowDebugPage(showDebugPage: MutableState<Boolean>, value: Boolean) { showDebugPage.value = value }

// ── 备份恢复页面 ──────────────────────────────────────────────
private fun getShowBackupRestorePage(showBackupRestorePage: MutableState<Boolean>): Boolean = showBackupRestorePage.value
private fun setShowBackupRestorePage(showBackupRestorePage: MutableState<Boolean>, value: Boolean) { showBackupRestorePage.value = value }

// ── 错题复习本页面 ──────────────────────────────────────────
private fun getShowReviewBookPage(showReviewBookPage: MutableState<Boolean>): Boolean = showReviewBookPage.value
private fun setShowReviewBookPage(showReviewBookPage: MutableState<Boolean>, value: Boolean) { showReviewBookPage.value = value }
private fun getReviewBookAutoGenerate(reviewBookAutoGenerate: MutableState<Boolean>): Boolean = reviewBookAutoGenerate.value
private fun setReviewBookAutoGenerate(reviewBookAutoGenerate: MutableState<Boolean>, value: Boolean) { reviewBookAutoGenerate.value = value }

// ── 背景设置 ────────────────────────────────────────────────
private fun getShowBackgroundSetting(showBackgroundSetting: MutableState<Boolean>): Boolean = showBackgroundSetting.value
private fun setShowBackgroundSetting(showBackgroundSetting: MutableState<Boolean>, value: Boolean) { showBackgroundSetting.value = value }
private fun getBgRefreshKey(bgRefreshKey: MutableLongState): Long = bgRefreshKey.longValue
private fun setBgRefreshKey(bgRefreshKey: MutableLongState, value: Long) { bgRefreshKey.longValue = value }

// ── 消息清单 ────────────────────────────────────────────────
private fun getShowMessageList(showMessageList: MutableState<Boolean>): Boolean = showMessageList.value
private fun setShowMessageList(showMessageList: MutableState<Boolean>, value: Boolean) { showMessageList.value = value }
private fun getUnreadSnapshot(unreadSnapshot: MutableState<Set<String>>): Set<String> = unreadSnapshot.value
private fun setUnreadSnapshot(unreadSnapshot: MutableState<Set<String>>, value: Set<String>) { unreadSnapshot.value = value }

// ── 搜索 ────────────────────────────────────────────────────
private fun getShowSearchResults(showSearchResults: MutableState<Boolean>): Boolean = showSearchResults.value
private fun setShowSearchResults(showSearchResults: MutableState<Boolean>, value: Boolean) { showSearchResults.value = value }
private fun getIsSearchFocused(isSearchFocused: MutableState<Boolean>): Boolean = isSearchFocused.value
private fun setIsSearchFocused(isSearchFocused: MutableState<Boolean>, value: Boolean) { isSearchFocused.value = value }

// ── 备份/恢复 ───────────────────────────────────────────────
private fun getIsBackingUp(isBackingUp: MutableState<Boolean>): Boolean = isBackingUp.value
private fun setIsBackingUp(isBackingUp: MutableState<Boolean>, value: Boolean) { isBackingUp.value = value }
private fun getShowRestorePicker(showRestorePicker: MutableState<Boolean>): Boolean = showRestorePicker.value
private fun setShowRestorePicker(showRestorePicker: MutableState<Boolean>, value: Boolean) { showRestorePicker.value = value }

// ── 导出状态 ─────────────────────────────────────────────
private fun getSelectedQuality(selectedQuality: MutableIntState): Int = selectedQuality.intValue
private fun setSelectedQuality(selectedQuality: MutableIntState, value: Int) { selectedQuality.intValue = value }
private fun getExportWithErasure(exportWithErasure: MutableState<Boolean>): Boolean = exportWithErasure.value
private fun setExportWithErasure(exportWithErasure: MutableState<Boolean>, value: Boolean) { exportWithErasure.value = value }
private fun getExportWithNotes(exportWithNotes: MutableState<Boolean>): Boolean = exportWithNotes.value
private fun setExportWithNotes(exportWithNotes: MutableState<Boolean>, value: Boolean) { exportWithNotes.value = value }
/**
 * Finds the label for an exact width match, and falls back to "清晰" otherwise. For example, 800
 * gives "标准", and 1000 matches no entry, so it gets the fallback.
 */
internal fun getQualityLabel(qualityOptions: List<Pair<String, Int>>, width: Int) = qualityOptions.firstOrNull { it.second == width }?.first ?: "清晰"

/**
 * Builds one PdfTask and hands it to pdfTaskManager. The task carries the export tag ids, the
 * export date range and the image settings, but not a list of mistakes. After submitting, the
 * function shows a toast and opens the review book page. The export* parameters default to the
 * main filters when the caller gives none.
 */
internal fun doExport(
    mistakes: List<MistakeWithTag>, startDate: String, endDate: String,
    selectedTagIds: Set<Long>, tags: List<Tag>, pdfTaskManager: PdfTaskManager,
    listContext: Context,
    reviewBookAutoGenerate: MutableState<Boolean>,
    showReviewBookPage: MutableState<Boolean>,
    quality: Int, applyErasure: Boolean = false, includeNotes: Boolean = true,
    exportMistakes: List<MistakeWithTag> = mistakes, exportStart: String = startDate,
    exportEnd: String = endDate, exportTagIds: Set<Long> = selectedTagIds
) {
    // Tag names are resolved from exportTagIds against tags. An id with no matching tag
    // contributes no name.
    val selectedTagNames = tags.filter { it.id in exportTagIds }.map { it.name }
    // With no names the label is "全部". Otherwise the names are joined with "+": tags named A and B
    // give "A+B", so displayName becomes "A+B 导出".
    val tagLabel = if (selectedTagNames.isEmpty()) "全部" else selectedTagNames.joinToString("+")

    // imageTargetWidth is the pixel width chosen from qualityOptions, for example 1200 for the
    // default.
    val task = PdfTask(
        type = PdfTask.TaskType.EXPORT,
        displayName = "$tagLabel 导出",
        tagNames = selectedTagNames,
        tagIds = exportTagIds.toList(),
        startDate = exportStart,
        endDate = exportEnd,
        imageTargetWidth = quality,
        applyErasure = applyErasure,
        includeNotes = includeNotes
    )
    // Submitting only queues the task. No PDF exists yet when this returns, which is why the next
    // steps point the user to the review book page.
    pdfTaskManager.submit(task)

    // Toast needs a thread with a Looper, so this function is meant to be called from UI
    // callbacks.
    Toast.makeText(listContext, "已添加导出任务，可在错题复习本中查看进度", Toast.LENGTH_SHORT).show()
    // The flag is set to false before the page is shown, so the review book opens without
    // auto-generating. The queued export is handled through PdfTaskManager.
    setReviewBookAutoGenerate(reviewBookAutoGenerate, false)
    setShowReviewBookPage(showReviewBookPage, true)
}

private fun getExportStartDate(exportStartDate: MutableState<String>): String = exportStartDate.value
private fun setExportStartDate(exportStartDate: MutableState<String>, value: String) { exportStartDate.value = value }
private fun getExportEndDate(exportEndDate: MutableState<String>): String = exportEndDate.value
private fun setExportEndDate(exportEndDate: MutableState<String>, value: String) { exportEndDate.value = value }
private fun getExportTagIds(exportTagIds: MutableState<Set<Long>>): Set<Long> = exportTagIds.value
private fun setExportTagIds(exportTagIds: MutableState<Set<Long>>, value: Set<Long>) { exportTagIds.value = value }

// One mistake entry: picture, erasure strokes, round badge and tag footer.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MistakeCard(
    mistakeWithTag: MistakeWithTag,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onChangeTag: () -> Unit = {},
    onLongPress: () -> Unit = {},
    refreshKey: Long = 0,
    isMultiSelectMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelect: () -> Unit = {}
) {
    // Null when the mistake has no tag, or when parseColor rejects the stored color string. In
    // that case the footer receives null instead of a color.
    val tagColor = mistakeWithTag.tag?.let {
        try {
            Color(android.graphics.Color.parseColor(it.color))
        } catch (e: Exception) {
            null
        }
    }

    // Reload erasure strokes whenever the image path or the refresh key changes.
    val erasureForCard = remember(mistakeWithTag.mistake.imagePath, refreshKey) {
        // Re-runs only when the image path or refreshKey changes, so the strokes are not loaded
        // from disk on every recomposition.
        ErasureData.load(mistakeWithTag.mistake.imagePath)
    }

    // Aspect ratio 0.75 makes each card three units wide for every four tall. In multi-select mode
    // both click and long press toggle selection. Outside that mode, click calls onClick and long
    // press calls onLongPress. The border is drawn only for selected cards while selecting.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .combinedClickable(
                onLongClick = {
                    if (!isMultiSelectMode) onLongPress() else onToggleSelect()
                },
                onClick = {
                    if (isMultiSelectMode) onToggleSelect() else onClick()
                }
            )
            .then(
                if (isMultiSelectMode && isSelected)
                    Modifier.border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                else Modifier
            ),
        shape = RoundedCornerShape(6.dp)
    ) {
        // Children are layered in order: image, stroke overlay, check badge, round badge, footer.
        // Later ones are drawn on top.
        Box(modifier = Modifier.fillMaxSize()) {
        // Natural image dimensions, captured on load for the stroke overlay below.
        val imgNaturalWidth  = remember { mutableIntStateOf(0) }
        // Filled together with the width in onSuccess. The overlay test needs both to be positive.
        val imgNaturalHeight = remember { mutableIntStateOf(0) }

        // Coil needs this Context to build the image request.
        val context = LocalContext.current
        // The path and refreshKey are both part of the memory and disk cache keys. A file
        // overwritten in place, as mergeImages does, is loaded again after the key changes instead
        // of being served from cache.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(File(mistakeWithTag.mistake.imagePath))
                .memoryCacheKey(mistakeWithTag.mistake.imagePath + "_" + refreshKey)
                .diskCacheKey(mistakeWithTag.mistake.imagePath + "_" + refreshKey)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
            onSuccess = { state ->
                imgNaturalWidth.intValue = state.result.drawable.intrinsicWidth
                imgNaturalHeight.intValue = state.result.drawable.intrinsicHeight
            }
        )

        // Strokes are drawn only when there are strokes to draw and both natural dimensions are
        // known, since mistakeCardStrokes receives those sizes.
        if (erasureForCard.strokes.isNotEmpty() &&
            imgNaturalWidth.intValue > 0 && imgNaturalHeight.intValue > 0) {
            // The Canvas fills the card, the same as the cropped image under it.
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = mistakeCardStrokes(erasureForCard, imgNaturalWidth, imgNaturalHeight))
        }

        // The round check badge appears only in multi-select mode. It is filled with the theme
        // primary color and shows a check when selected, and is dim and empty otherwise.
        if (isMultiSelectMode) {
            // A 24dp box with 12dp corner radius, which makes the badge a circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isSelected) MaterialTheme.colorScheme.primary
                        else Color.Black.copy(alpha = 0.4f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon is drawn only for selected cards. Unselected cards keep just the dim
                // circle.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }
            }
        }
        // Round badge (top-left corner)
        if (mistakeWithTag.mistake.round >= 2) {
            // Shown only when round is 2 or more, so entries in their first round get no badge.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFFFF9800).copy(alpha = 0.90f)
            ) {
                // The badge text comes from the same mistakeWithTag.
                MistakeCardRoundContent(mistakeWithTag)
            }
        }
        // Overlay: tag info at bottom
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            color = Color.Black.copy(alpha = 0.6f)
        ) {
            // The footer gets the parsed tag color, or null, and the tag-change callback. It also
            // gets the mode flag so it can vary in multi-select mode.
            MistakeCardFooter(mistakeWithTag, isMultiSelectMode, tagColor, onChangeTag)
        }
    }
}
}

/**
 * Stacks bottomPath under topPath at one shared width, then writes the result over topPath as JPEG
 * at quality 92 and passes topPath to onResult. onResult is not called when decoding fails or when
 * an exception is caught; each of those paths ends in a toast instead. The work runs on the
 * calling thread, and that thread must be able to show a Toast.
 */
internal fun mergeImages(context: Context, topPath: String, bottomPath: String, onResult: (String) -> Unit) {
    // Any exception during decoding, scaling, drawing or writing ends in a failure toast with its
    // message.
    try {
        // decodeFile returns null for a missing or undecodable file, which the check below
        // catches.
        val topBitmap = BitmapFactory.decodeFile(topPath)
        val bottomBitmap = BitmapFactory.decodeFile(bottomPath)
        
        // If either image cannot be read, no file is written and onResult is skipped.
        if (topBitmap == null || bottomBitmap == null) {
            Toast.makeText(context, "图片加载失败", Toast.LENGTH_SHORT).show()
            return
        }

        // 统一宽度，取较大的那个
        val targetWidth = maxOf(topBitmap.width, bottomBitmap.width)
        
        // 缩放图片到相同宽度
        val scaledTop = if (topBitmap.width != targetWidth) {
            // Only the narrower image is scaled up, keeping its aspect ratio. For a top of
            // 1000x500 and a bottom of 800x600, the bottom's ratio is 1.25 and it becomes
            // 1000x750.
            val ratio = targetWidth.toFloat() / topBitmap.width
            // The original is recycled only when a scaled copy replaces it. When no scaling is
            // needed, the same bitmap is used and recycled once, later.
            Bitmap.createScaledBitmap(topBitmap, targetWidth, (topBitmap.height * ratio).toInt(), true).also { topBitmap.recycle() }
        } else topBitmap
        
        val scaledBottom = if (bottomBitmap.width != targetWidth) {
            // The same scaling rule as for the top. The height is truncated by toInt, so 601 times
            // 1.25 gives 751.
            val ratio = targetWidth.toFloat() / bottomBitmap.width
            Bitmap.createScaledBitmap(bottomBitmap, targetWidth, (bottomBitmap.height * ratio).toInt(), true).also { bottomBitmap.recycle() }
        } else bottomBitmap

        // 创建新 Bitmap
        val combinedHeight = scaledTop.height + scaledBottom.height
        // In the example above, the canvas is 1000 wide and 500 plus 750, or 1250, tall. ARGB_8888
        // uses four bytes per pixel.
        val result = Bitmap.createBitmap(targetWidth, combinedHeight, Bitmap.Config.ARGB_8888)
        
        // Draws onto the new bitmap, not onto the screen.
        val canvas = android.graphics.Canvas(result)
        // The top image is drawn at the origin, and the bottom one starts exactly at the top
        // image's height, so they meet with no gap or overlap.
        canvas.drawBitmap(scaledTop, 0f, 0f, null)
        canvas.drawBitmap(scaledBottom, 0f, scaledTop.height.toFloat(), null)
        
        // Both sources are recycled once drawn, leaving only the combined bitmap in memory.
        scaledTop.recycle()
        scaledBottom.recycle()

        // 保存到文件，直接覆盖第一张 (状态中的图)
        FileOutputStream(topPath).use { out ->
            result.compress(Bitmap.CompressFormat.JPEG, 92, out)
        }
        // Recycled after the write, because compress has already copied the pixels into the file.
        result.recycle()
        
        // The caller receives the overwritten top path. Any cached image under that path stays
        // stale until its cache key changes, for example through a refreshKey.
        onResult(topPath)
        Toast.makeText(context, "拼接成功", Toast.LENGTH_SHORT).show()
        
    } catch (e: Exception) {
        // Catches any Exception and reports its message. If the failure happens partway through
        // writing, the top file may already have been changed.
        Toast.makeText(context, "拼接失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
