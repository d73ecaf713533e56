/*
 * Small Compose pieces for the list screen's dialogs: a row of the change-tag picker, the body of
 * the source dialog, the date picker's confirm step, a delete-confirmation toggle and a batch-tag
 * button. Several are classes that implement a function type, binding a callback to the state it
 * needs so it can go where a plain lambda is expected. They share state only through MutableState
 * holders passed in by the caller, and close a dialog by writing null or false into them. The
 * file-level opt-in is there because DatePickerState is experimental Material3 API.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sydeRo.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Colour of secondary texts such as a dialog's cancel label. */
internal val SubtleText: Color
    /**
     * A getter with no backing field: each read looks up the current theme, so it works only
     * inside composition and follows theme changes.
     */
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** One tag row of the change-tag picker: picking it changes the item's tag and closes the picker. */
internal class TagChipContent(
    private val onChangeTag: (MistakeWithTag, Long) -> Unit,
    private val item: MistakeWithTag,
    private val tag: Tag,
    private val changeTagItem: MutableState<MistakeWithTag?>,
    private val tagColor: Color,
    private val selected: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The tap first passes the item and this row's tag id to onChangeTag, then writes null to
        // changeTagItem, which closes the picker; the item sits in a field, so clearing the state
        // cannot change what the callback gets.
        Row(
            Modifier.fillMaxWidth().clickable { onChangeTag(item, tag.id); changeTagItem.value = null }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(10.dp).background(tagColor, RoundedCornerShape(5.dp)))
            Spacer(Modifier.width(10.dp))
            Text(tag.name, Modifier.weight(1f), color = if (selected) tagColor else MaterialTheme.colorScheme.onSurface)
            if (selected) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = tagColor)
        }
    }
}

/** Body of the source dialog, drawn by MistakeSourcePanel. */
@Composable
internal fun MistakeSourceContent(
    recentGroups: List<MistakeGroup>, item: MistakeWithTag, onSetSource: (MistakeWithTag, Long?) -> Unit,
    sourceItem: MutableState<MistakeWithTag?>, inputName: MutableState<String>,
    onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit, groups: List<MistakeGroup>,
    onCreateSourceAndLink: (String, MistakeWithTag) -> Unit,
) {
    MistakeSourcePanel(groups, recentGroups, item, inputName, sourceItem, onReuseSourceAndLink, onCreateSourceAndLink, onSetSource)()
}

/** Confirms the date picker: the picked day (UTC) goes to the bound that opened it. */
internal class ConfirmDatePickerAction(
    private val datePickerState: DatePickerState,
    private val onStartDateChange: (String) -> Unit,
    private val onEndDateChange: (String) -> Unit,
    private val isPickingStart: MutableState<Boolean>,
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no day chosen nothing is sent, yet the picker still closes below. The picker gives
        // a day as UTC midnight, so formatting in UTC keeps that day: millis 0 formats as the
        // epoch's first day in UTC but as the day before in a zone west of UTC.
        datePickerState.selectedDateMillis?.let { millis ->
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(millis))
            if (isPickingStart.value) onStartDateChange(date) else onEndDateChange(date)
        }
        showDatePicker.value = false
    }
}

/** Flips the image viewer's delete confirmation. */
internal class DeleteConfirmToggle(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showDeleteConfirm.value = !showDeleteConfirm.value }
}

/** One subject choice of the batch tag dialog. */
@Composable
internal fun batchTagOption(tag: Tag, onClick: () -> Unit) {
    // parseColor throws on strings it cannot read, so such a tag falls back to the theme's primary
    // colour.
    val color = try { Color(android.graphics.Color.parseColor(tag.color)) } catch (_: Exception) { MaterialTheme.colorScheme.primary }
    OutlinedButton(onClick = onClick) { Text(tag.name, color = color) }
}
