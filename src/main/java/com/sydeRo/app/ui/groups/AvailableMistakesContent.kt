/*
 * Adds one selectable row per available mistake to a lazy list and keeps the selection in a
 * caller-supplied SnapshotStateList of mistake ids. Tapping the row and ticking the checkbox both
 * add or remove the item's id in that list. Each row reads the list while it composes, so any
 * change recomposes the row with the new checkbox state. Because the list belongs to the caller,
 * the selection lives outside this object.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * Implemented as a function of LazyListScope, so an instance can be passed wherever LazyColumn
 * content is expected.
 */
internal class AvailableMistakesContent(
    private val availableMistakes: List<MistakeWithTag>,
    private val selectedIds: SnapshotStateList<Long>
) : Function1<LazyListScope, Unit> {

    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(availableMistakes) { item ->
            val id = item.mistake.id
            // contains scans the id list; reading it here subscribes the row to later changes in
            // selectedIds.
            val isSelected = selectedIds.contains(id)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        // Tapping the row toggles the item's selection.
                        onClick = remember(isSelected, selectedIds, item) {
                            {
                                // The remembered lambda is keyed on isSelected, so it is rebuilt
                                // after each toggle; without that key, a second tap would repeat
                                // the first action instead of undoing it.
                                if (isSelected) {
                                    selectedIds.remove(item.mistake.id)
                                } else {
                                    selectedIds.add(item.mistake.id)
                                }
                            }
                        }
                    )
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = remember(selectedIds, item) {
                        { checked: Boolean ->
                            if (checked) {
                                // This uses the checked value the checkbox reports rather than
                                // isSelected, so this lambda does not need isSelected as a key.
                                selectedIds.add(item.mistake.id)
                            } else {
                                selectedIds.remove(item.mistake.id)
                            }
                        }
                    }
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        text = item.mistake.date,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // A mistake with no tag shows a fixed fallback label instead of a tag name.
                    Text(
                        text = item.tag?.name ?: "未分类",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
