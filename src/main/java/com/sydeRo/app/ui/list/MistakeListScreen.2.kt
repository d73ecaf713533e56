package com.sydeRo.app.ui.list

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.export.PdfTask
import com.sydeRo.app.export.PdfTaskManager

/**
 * Each get/set pair reads or writes one Compose state holder. Composables that read the value
 * recompose when it is written.
 */
private fun getShowDatePicker(showDatePickerDelegate: MutableState<Boolean>): Boolean = showDatePickerDelegate.value
private fun setShowDatePicker(showDatePickerDelegate: MutableState<Boolean>, value: Boolean) { showDatePickerDelegate.value = value }
private fun getIsPickingStart(isPickingStartDelegate: MutableState<Boolean>): Boolean = isPickingStartDelegate.value
private fun setIsPickingStart(isPickingStartDelegate: MutableState<Boolean>, value: Boolean) { isPickingStartDelegate.value = value }
private fun getShowImageViewer(showImageViewerDelegate: MutableState<String?>): String? = showImageViewerDelegate.value
private fun setShowImageViewer(showImageViewerDelegate: MutableState<String?>, value: String?) { showImageViewerDelegate.value = value }
/**
 * This is a Long key held in a MutableLongState. It is read and written through longValue, which
 * avoids boxing.
 */
private fun getImageRefreshKey(imageRefreshKeyDelegate: MutableLongState): Long = imageRefreshKeyDelegate.longValue
private fun setImageRefreshKey(imageRefreshKeyDelegate: MutableLongState, value: Long) { imageRefreshKeyDelegate.longValue = value }
private fun getIsExporting(isExportingDelegate: MutableState<Boolean>): Boolean = isExportingDelegate.value
private fun setIsExporting(isExportingDelegate: MutableState<Boolean>, value: Boolean) { isExportingDelegate.value = value }
private fun getPdfPreviewPath(pdfPreviewPathDelegate: MutableState<String?>): String? = pdfPreviewPathDelegate.value
private fun setPdfPreviewPath(pdfPreviewPathDelegate: MutableState<String?>, value: String?) { pdfPreviewPathDelegate.value = value }

private fun getSourceItem(sourceItemDelegate: MutableState<MistakeWithTag?>): MistakeWithTag? = sourceItemDelegate.value
private fun setSourceItem(sourceItemDelegate: MutableState<MistakeWithTag?>, value: MistakeWithTag?) { sourceItemDelegate.value = value }
private fun getChangeTagItem(changeTagItemDelegate: MutableState<MistakeWithTag?>): MistakeWithTag? = changeTagItemDelegate.value
private fun setChangeTagItem(changeTagItemDelegate: MutableState<MistakeWithTag?>, value: MistakeWithTag?) { changeTagItemDelegate.value = value }

// ── 多选 ────────────────────────────────────────────────
private fun getShowBatchTagDialog(showBatchTagDialogDelegate: MutableState<Boolean>): Boolean = showBatchTagDialogDelegate.value
private fun setShowBatchTagDialog(showBatchTagDialogDelegate: MutableState<Boolean>, value: Boolean) { showBatchTagDialogDelegate.value = value }
private fun getShowBatchSourceDialog(showBatchSourceDialogDelegate: MutableState<Boolean>): Boolean = showBatchSourceDialogDelegate.value
private fun setShowBatchSourceDialog(showBatchSourceDialogDelegate: MutableState<Boolean>, value: Boolean) { showBatchSourceDialogDelegate.value = value }
private fun getShowBatchDeleteConfirm(showBatchDeleteConfirmDelegate: MutableState<Boolean>): Boolean = showBatchDeleteConfirmDelegate.value
private fun setShowBatchDeleteConfirm(showBatchDeleteConfirmDelegate: MutableState<Boolean>, value: Boolean) { showBatchDeleteConfirmDelegate.value = value }

/**
 * Turns the mode off and clears the selection together, so neither is left set without the other.
 */
internal fun exitMultiSelect(setMultiSelectMode: (Boolean) -> Unit, selectedItems: SnapshotStateList<Long>) { setMultiSelectMode(false); selectedItems.clear() }
/**
 * Deselecting the last item also leaves multi-select mode, so the screen never stays in
 * multi-select with nothing selected. Selecting and then deselecting one id ends with the mode off
 * and the list empty.
 */
internal fun toggleSelect(selectedItems: SnapshotStateList<Long>, setMultiSelectMode: (Boolean) -> Unit, id: Long) {
    if (selectedItems.contains(id)) selectedItems.remove(id) else selectedItems.add(id)
    if (selectedItems.isEmpty()) exitMultiSelect(setMultiSelectMode, selectedItems)
}
/**
 * The result keeps the order of mistakes, not the order of selection. Selected ids with no
 * matching entry in mistakes are dropped silently.
 */
internal fun getSelectedMistakes(mistakes: List<MistakeWithTag>, selectedItems: SnapshotStateList<Long>) = mistakes.filter { it.mistake.id in selectedItems }

// ── 导出页面 ────────────────────────────────────────────────
private fun getShowExportPage(showExportPageDelegate: MutableState<Boolean>): Boolean = showExportPageDelegate.value
private fun setShowExportPage(showExportPageDelegate: MutableState<Boolean>, value: Boolean) { showExportPageDelegate.value = value }

// ── 关于页面 ────────────────────────────────────────────────
private fun getShowAboutPage(showAboutPageDelegate: MutableState<Boolean>): Boolean = showAboutPageDelegate.value
private fun setShowAboutPage(showAboutPageDelegate: MutableState<Boolean>, value: Boolean) { showAboutPageDelegate.value = value }

// ── 调试页面 ────────────────────────────────────────────────
private fun getShowDebugPage(showDebugPageDelegate: MutableState<Boolean>): Boolean = showDebugPageDelegate.value
private fun setShowDebugPage(showDebugPageDelegate: MutableState<Boolean>, value: Boolean) { showDebugPageDelegate.value = value }

// ── 备份恢复页面 ──────────────────────────────────────────────
private fun getShowBackupRestorePage(showBackupRestorePageDelegate: MutableState<Boolean>): Boolean = showBackupRestorePageDelegate.value
private fun setShowBackupRestorePage(showBackupRestorePageDelegate: MutableState<Boolean>, value: Boolean) { showBackupRestorePageDelegate.value = value }

// ── 错题复习本页面 ──────────────────────────────────────────
private fun getShowReviewBookPage(showReviewBookPageDelegate: MutableState<Boolean>): Boolean = showReviewBookPageDelegate.value
private fun setShowReviewBookPage(showReviewBookPageDelegate: MutableState<Boolean>, value: Boolean) { showReviewBookPageDelegate.value = value }
private fun getReviewBookAutoGenerate(reviewBookAutoGenerateDelegate: MutableState<Boolean>): Boolean = reviewBookAutoGenerateDelegate.value
private fun setReviewBookAutoGenerate(reviewBookAutoGenerateDelegate: MutableState<Boolean>, value: Boolean) { reviewBookAutoGenerateDelegate.value = value }

// ── 背景设置 ────────────────────────────────────────────────
private fun getShowBackgroundSetting(showBackgroundSettingDelegate: MutableState<Boolean>): Boolean = showBackgroundSettingDelegate.value
private fun setShowBackgroundSetting(showBackgroundSettingDelegate: MutableState<Boolean>, value: Boolean) { showBackgroundSettingDelegate.value = value }
private fun getBgRefreshKey(bgRefreshKeyDelegate: MutableLongState): Long = bgRefreshKeyDelegate.longValue
private fun setBgRefreshKey(bgRefreshKeyDelegate: MutableLongState, value: Long) { bgRefreshKeyDelegate.longValue = value }

// ── 消息清单 ────────────────────────────────────────────────
private fun getShowMessageList(showMessageListDelegate: MutableState<Boolean>): Boolean = showMessageListDelegate.value
private fun setShowMessageList(showMessageListDelegate: MutableState<Boolean>, value: Boolean) { showMessageListDelegate.value = value }
/**
 * The set is only ever replaced as a whole value here, because Set offers no way to change it in
 * place.
 */
private fun getUnreadSnapshot(unreadSnapshotDelegate: MutableState<Set<String>>): Set<String> = unreadSnapshotDelegate.value
private fun setUnreadSnapshot(unreadSnapshotDelegate: MutableState<Set<String>>, value: Set<String>) { unreadSnapshotDelegate.value = value }

// ── 搜索 ────────────────────────────────────────────────────
private fun getShowSearchResults(showSearchResultsDelegate: MutableState<Boolean>): Boolean = showSearchResultsDelegate.value
private fun setShowSearchResults(showSearchResultsDelegate: MutableState<Boolean>, value: Boolean) { showSearchResultsDelegate.value = value }
private fun getIsSearchFocused(isSearchFocusedDelegate: MutableState<Boolean>): Boolean = isSearchFocusedDelegate.value
private fun setIsSearchFocused(isSearchFocusedDelegate: MutableState<Boolean>, value: Boolean) { isSearchFocusedDelegate.value = value }

// ── 备份/恢复 ───────────────────────────────────────────────
private fun getIsBackingUp(isBackingUpDelegate: MutableState<Boolean>): Boolean = isBackingUpDelegate.value
private fun setIsBackingUp(isBackingUpDelegate: MutableState<Boolean>, value: Boolean) { isBackingUpDelegate.value = value }
private fun getShowRestorePicker(showRestorePickerDelegate: MutableState<Boolean>): Boolean = showRestorePickerDelegate.value
private fun setShowRestorePicker(showRestorePickerDelegate: MutableState<Boolean>, value: Boolean) { showRestorePickerDelegate.value = value }

// ── 导出状态 ─────────────────────────────────────────────
private fun getSelectedQuality(selectedQualityDelegate: MutableIntState): Int = selectedQualityDelegate.intValue
private fun setSelectedQuality(selectedQualityDelegate: MutableIntState, value: Int) { selectedQualityDelegate.intValue = value }
private fun getExportWithErasure(exportWithErasureDelegate: MutableState<Boolean>): Boolean = exportWithErasureDelegate.value
private fun setExportWithErasure(exportWithErasureDelegate: MutableState<Boolean>, value: Boolean) { exportWithErasureDelegate.value = value }
private fun getExportWithNotes(exportWithNotesDelegate: MutableState<Boolean>): Boolean = exportWithNotesDelegate.value
private fun setExportWithNotes(exportWithNotesDelegate: MutableState<Boolean>, value: Boolean) { exportWithNotesDelegate.value = value }
/**
 * Returns the label of the first option whose Int equals width. A width that matches no option
 * falls back to "清晰" instead of null.
 */
internal fun getQualityLabel(qualityOptions: List<Pair<String, Int>>, width: Int) = qualityOptions.firstOrNull { it.second == width }?.first ?: "清晰"

/**
 * Queues a PDF export and then opens the review book page. The export range and tags default to
 * the screen's current startDate, endDate and selectedTagIds unless explicit values are given.
 */
internal fun doExport(
    mistakes: List<MistakeWithTag>, startDate: String, endDate: String,
    selectedTagIds: Set<Long>, tags: List<Tag>, pdfTaskManager: PdfTaskManager,
    listContext: Context,
    reviewBookAutoGenerateDelegate: MutableState<Boolean>,
    showReviewBookPageDelegate: MutableState<Boolean>,
    quality: Int, applyErasure: Boolean = false, includeNotes: Boolean = true,
    exportMistakes: List<MistakeWithTag> = mistakes, exportStart: String = startDate,
    exportEnd: String = endDate, exportTagIds: Set<Long> = selectedTagIds
) {
    // Names follow the order of tags, not of the id set. An id with no matching tag adds no name
    // but is still passed on in tagIds.
    val selectedTagNames = tags.filter { it.id in exportTagIds }.map { it.name }
    // No matching names gives "全部". Otherwise the names are joined with "+", so tags named 数学 and
    // 物理 give "数学+物理" and the task name "数学+物理 导出".
    val tagLabel = if (selectedTagNames.isEmpty()) "全部" else selectedTagNames.joinToString("+")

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
    // Submitting only queues the task, and progress is shown on the review book page. That is why
    // the toast points there instead of reporting a finished file.
    pdfTaskManager.submit(task)

    Toast.makeText(listContext, "已添加导出任务，可在错题复习本中查看进度", Toast.LENGTH_SHORT).show()
    // The auto-generate flag is cleared before the page flag is set, so the page reads false when
    // it appears.
    setReviewBookAutoGenerate(reviewBookAutoGenerateDelegate, false)
    setShowReviewBookPage(showReviewBookPageDelegate, true)
}

private fun getExportStartDate(exportStartDateDelegate: MutableState<String>): String = exportStartDateDelegate.value
private fun setExportStartDate(exportStartDateDelegate: MutableState<String>, value: String) { exportStartDateDelegate.value = value }
private fun getExportEndDate(exportEndDateDelegate: MutableState<String>): String = exportEndDateDelegate.value
private fun setExportEndDate(exportEndDateDelegate: MutableState<String>, value: String) { exportEndDateDelegate.value = value }
private fun getExportTagIds(exportTagIdsDelegate: MutableState<Set<Long>>): Set<Long> = exportTagIdsDelegate.value
private fun setExportTagIds(exportTagIdsDelegate: MutableState<Set<Long>>, value: Set<Long>) { exportTagIdsDelegate.value = value }
