/*
 * Builds the body of the dialog that assigns one source group to every mistake selected in
 * multi-select mode, or removes the source from all of them. Three actions do this: tapping a
 * recent group, the remove button, and the create button, which reuses a group with the same name
 * if one exists. Each action takes the selected mistakes from `mistakes`, passes them to its
 * callback, and then clears the selection, leaves multi-select mode and hides the dialog. The
 * caller owns the selection list, the typed name and the dialog flag.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

@Composable
internal fun BatchSourceContent(
    recentGroups: List<MistakeGroup>,
    groups: List<MistakeGroup>,
    inputName: MutableState<String>,
    onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit,
    onReuseSourceAndLinkBatch: (MistakeGroup, List<MistakeWithTag>) -> Unit,
    onBatchSetSource: (List<MistakeWithTag>, Long?) -> Unit,
    mistakes: List<MistakeWithTag>,
    selectedItems: SnapshotStateList<Long>,
    setMultiSelectMode: (Boolean) -> Unit,
    showBatchSourceDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
    ) {
        Text("批量标记来源", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))

        if (recentGroups.isNotEmpty()) {
            Text(
                "最近来源",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            // `weight(1f, fill = false)` lets a long recent list shrink to the space that is left
            // and scroll, so the buttons and text field below stay on screen; a short list keeps
            // its natural height.
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                recentGroups.forEach { group ->
                    // Spread group colours around the hue wheel by id
                    val hue = (group.id * 67 % 360).toFloat()
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .clickable {
                                // `filter` keeps the order of `mistakes`, not the order items were
                                // selected in, and skips selected ids that are not in `mistakes`;
                                // with nothing selected the callback gets an empty list.
                                val selected = mistakes.filter { it.mistake.id in selectedItems }
                                onReuseSourceAndLinkBatch(group, selected)
                                // The selected list is built before `clear()` runs; clearing first
                                // would hand the callback an empty list.
                                selectedItems.clear(); setMultiSelectMode(false); showBatchSourceDialog.value = false
                            },
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    ) {
                        // For example, id 7 gives 7 × 67 = 469, and 469 mod 360 = 109 as the hue;
                        // saturation 0.6 and value 0.8 are the same for every group.
                        Text(
                            group.name,
                            color = Color.hsv(hue, 0.6f, 0.8f),
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }

        TextButton(
            onClick = {
                val selected = mistakes.filter { it.mistake.id in selectedItems }
                onBatchSetSource(selected, null)
                selectedItems.clear(); setMultiSelectMode(false); showBatchSourceDialog.value = false
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("移除来源")
        }
        Divider()
        Spacer(Modifier.height(6.dp))
        Text(
            "新建来源",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(6.dp))
        // None of the handlers reset the typed name, so it stays in caller-owned state after the
        // dialog closes.
        OutlinedTextField(
            value = inputName.value,
            onValueChange = { inputName.value = it },
            label = { Text("来源名称") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // Cancel only hides the dialog, so the selection and multi-select mode remain as they
            // were.
            TextButton(onClick = { showBatchSourceDialog.value = false }) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = {
                    val name = inputName.value.trim()
                    val selected = mistakes.filter { it.mistake.id in selectedItems }
                    // Reuse an existing source with the same name instead of creating a duplicate
                    val existing = groups.find { it.name == name }
                    if (existing != null) {
                        onReuseSourceAndLinkBatch(existing, selected)
                    } else {
                        onCreateSourceAndLinkBatch(name, selected)
                    }
                    selectedItems.clear(); setMultiSelectMode(false); showBatchSourceDialog.value = false
                },
                enabled = inputName.value.isNotBlank()
            ) { Text("新建并设置") }
        }
    }
}
