/*
 * Builds the PDF export page as one scrolling column whose controls write straight into state
 * holders owned by the caller, so the choices are still there the next time the page opens. The
 * match count and the export button's enabled state both come from exportMistakes, which is
 * recomputed from allMistakes on every recomposition. The two date buttons open a
 * DatePickerDialog, and isPickingStart decides which of the two date states its confirm button
 * writes. On export, quality, erasure and notes are written to SharedPreferences. doExport then
 * receives both the main list's filter values and the export ones, and the page closes.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sydeRo.app.ui.list

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.export.PdfTaskManager

/**
 * The export page: its own date range and tags (seeded from the list's filter), quality, erasure
 * and notes. Exporting saves the choices and queues a PdfTaskManager task through doExport.
 */
@Composable
fun ExportPageContent(
    showExportPage: MutableState<Boolean>,
    allMistakes: List<MistakeWithTag>,
    context: Context,
    exportStartDate: MutableState<String>,
    exportEndDate: MutableState<String>,
    exportTagIds: MutableState<Set<Long>>,
    selectedQuality: MutableIntState,
    exportWithErasure: MutableState<Boolean>,
    exportWithNotes: MutableState<Boolean>,
    mistakes: List<MistakeWithTag>,
    mainStartDate: String,
    mainEndDate: String,
    mainTagIds: Set<Long>,
    tags: List<Tag>,
    pdfTaskManager: PdfTaskManager,
    reviewBookAutoGenerate: MutableState<Boolean>,
    showReviewBookPage: MutableState<Boolean>,
    isExporting: MutableState<Boolean>,
    qualityOptions: List<Pair<String, Int>>,
    prefs: SharedPreferences
) {
    // Remembered only while this page is composed, so the picker is closed again whenever the page
    // is shown anew.
    val showDatePicker = remember { mutableStateOf(false) }
    // True means the picker edits the start date and false the end date. Each date button sets it
    // before raising showDatePicker, so the dialog opens with the right target.
    val isPickingStart = remember { mutableStateOf(true) }
    // The same date and tag rules as the list's filter, applied to every mistake.
    val exportMistakes = allMistakes.filter {
        (exportStartDate.value.isBlank() || exportEndDate.value.isBlank() ||
            it.mistake.date in exportStartDate.value..exportEndDate.value) &&
            (exportTagIds.value.isEmpty() || it.mistake.tagId in exportTagIds.value)
    }
    // The whole page scrolls, so the chips, switches and button stay reachable on short screens.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Closing only hides the page. The export dates, tags and switches stay in the
            // caller's states.
            IconButton(onClick = { showExportPage.value = false }) { Icon(Icons.Default.Close, "关闭") }
            Text("导出 PDF", style = MaterialTheme.typography.titleLarge)
        }
        Text("日期范围", style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the stored string as it is. While either date is blank, the filter above lets
            // every date through.
            TextButton(onClick = { isPickingStart.value = true; showDatePicker.value = true }) { Text(exportStartDate.value) }
            Text("~")
            TextButton(onClick = { isPickingStart.value = false; showDatePicker.value = true }) { Text(exportEndDate.value) }
        }
        Text("标签", style = MaterialTheme.typography.labelMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // "All" is selected exactly when the set is empty, which the filter treats as no tag
            // limit, and tapping it empties the set.
            FilterChip(selected = exportTagIds.value.isEmpty(), onClick = { exportTagIds.value = emptySet() }, label = { Text("全部") })
            // Each chip toggles its tag and assigns a new Set, so the state sees the change. For
            // example, from {1, 3}, tapping tag 3 gives {1} and tapping tag 2 gives {1, 2, 3}.
            tags.forEach { tag ->
                FilterChip(
                    selected = tag.id in exportTagIds.value,
                    onClick = { exportTagIds.value = if (tag.id in exportTagIds.value) exportTagIds.value - tag.id else exportTagIds.value + tag.id },
                    label = { Text(tag.name) }
                )
            }
        }
        // selectedQuality holds the Int half of a qualityOptions pair, not its label.
        // getQualityLabel is given both to produce the text.
        Text("图片质量：${getQualityLabel(qualityOptions, selectedQuality.intValue)}", style = MaterialTheme.typography.labelMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected only when its Int equals the stored one, so a stored value that
            // matches no option leaves every chip unselected.
            qualityOptions.forEach { (label, width) ->
                FilterChip(selected = selectedQuality.intValue == width, onClick = { selectedQuality.intValue = width }, label = { Text(label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("应用擦除", Modifier.weight(1f))
            // Toggling only changes the state. It reaches the preferences when Export is pressed,
            // together with the notes switch.
            Switch(checked = exportWithErasure.value, onCheckedChange = { exportWithErasure.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("包含笔记", Modifier.weight(1f))
            Switch(checked = exportWithNotes.value, onCheckedChange = { exportWithNotes.value = it })
        }
        // The count comes from the same exportMistakes list that is handed to doExport, so the
        // number matches what gets exported.
        Text("共 ${exportMistakes.size} 题", Modifier.padding(vertical = 8.dp))
        // Disabled when nothing matches or while isExporting is set. A tap saves the settings with
        // apply(), calls doExport, and then hides the page.
        Button(
            onClick = {
                prefs.edit().putInt("pdf_quality", selectedQuality.intValue)
                    .putBoolean("pdf_erasure", exportWithErasure.value)
                    .putBoolean("pdf_notes", exportWithNotes.value).apply()
                doExport(
                    mistakes, mainStartDate, mainEndDate, mainTagIds, tags, pdfTaskManager, context,
                    reviewBookAutoGenerate, showReviewBookPage, selectedQuality.intValue,
                    exportWithErasure.value, exportWithNotes.value, exportMistakes,
                    exportStartDate.value, exportEndDate.value, exportTagIds.value
                )
                showExportPage.value = false
            },
            enabled = exportMistakes.isNotEmpty() && !isExporting.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("导出") }
    }
    // The picker state is created inside this branch, so it leaves composition on close and each
    // opening starts from a fresh DatePickerState.
    if (showDatePicker.value) {
        val datePickerState = rememberDatePickerState()
        // The confirm button gets both date setters plus isPickingStart, and showDatePicker so it
        // can close the dialog.
        DatePickerDialog(
            onDismissRequest = DismissDatePickerAction(showDatePicker),
            confirmButton = {
                ConfirmDatePickerButton(datePickerState, isPickingStart, { exportStartDate.value = it }, { exportEndDate.value = it }, showDatePicker)()
            },
            dismissButton = { DismissDatePickerButton(showDatePicker)() }
        ) {
            // DatePickerContent is built around the same datePickerState that the confirm button
            // reads.
            with(DatePickerContent(datePickerState)) { invoke() }
        }
    }
}
