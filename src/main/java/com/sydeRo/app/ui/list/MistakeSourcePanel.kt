/*
 * Renders a Compose panel that assigns a source group to one MistakeWithTag. It shows a scrollable
 * list of recent groups, a button to remove the current link, and a name field that either reuses
 * or creates a group. The instance is invoked like a function from a composable, and its state is
 * held outside it: inputName holds the typed name, and sourceItem is the caller's state. Every row
 * or button action ends by setting sourceItem to null, after its callback where there is one.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

/** Panel for marking the source of one tagged mistake: pick a recent source, unlink it, or create a new one. */
internal class MistakeSourcePanel(
    private val groups: List<MistakeGroup>,
    private val recentGroups: List<MistakeGroup>,
    private val item: MistakeWithTag,
    private val inputName: MutableState<String>,
    private val sourceItem: MutableState<MistakeWithTag?>,
    private val onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit,
    private val onCreateSourceAndLink: (String, MistakeWithTag) -> Unit,
    private val onSetSource: (MistakeWithTag, Long?) -> Unit,
) {
    /**
     * Must run inside composition, where it reads inputName.value, so each edit recomposes both
     * the field and the confirm button's enabled state.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Text("标记来源", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // The recent list and the unlink button both sit inside this check, so with no recent
            // groups the unlink button is not shown even when the mistake already has a groupId.
            if (recentGroups.isNotEmpty()) {
                Text(
                    "最近来源",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                // The weight is taken in the outer Column with fill = false, so the list takes
                // only the height its rows need. It can shrink and scroll when the outer height is
                // bounded, so the field and buttons below stay on screen.
                Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    recentGroups.forEach { group: MistakeGroup ->
                        val isSelected = item.mistake.groupId == group.id
                        // Spreads groups around the colour wheel by id: id 3 gives 201, and id 6
                        // gives 402 mod 360 = 42. The same hue drives the selected row's pale
                        // background and its darker text, so the pair stays matched.
                        val hue = ((group.id * 67) % 360).toFloat()
                        // Keyed on every captured value, so a changed item, group, callback or
                        // state object yields a new lambda rather than one that still links the
                        // old item.
                        val onClick = remember(item, group, onReuseSourceAndLink, sourceItem) {
                            {
                                onReuseSourceAndLink(group, item)
                                sourceItem.value = null
                            }
                        }
                        // A row counts as selected when the mistake's groupId equals this group's
                        // id. Clicking an already selected row still calls onReuseSourceAndLink
                        // with that same group.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .clickable(onClick = onClick),
                            shape = RoundedCornerShape(8.dp),
                            color = if (isSelected) Color.hsl(hue, 0.3f, 0.9f)
                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        ) {
                            Text(
                                group.name,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                color = if (isSelected) Color.hsl(hue, 0.6f, 0.3f) else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Offered only when the mistake already has a groupId. The remembered lambda
                // follows the same keying rule as the row clicks.
                if (item.mistake.groupId != null) {
                    val onUnlink = remember(item, onSetSource, sourceItem) {
                        {
                            // Passing a null id to onSetSource is how the link is removed here.
                            onSetSource(item, null)
                            sourceItem.value = null
                        }
                    }
                    TextButton(
                        onClick = onUnlink,
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(0.dp),
                        content = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Close, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
                                Spacer(Modifier.width(4.dp))
                                Text("解除来源关联", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                            }
                        },
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
            // The creation section below is always shown, whether or not any recent groups exist.
            Divider()
            Spacer(Modifier.height(8.dp))
            Text(
                "新建来源",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // The field writes straight into the shared inputName state. Its remembered lambda is
            // rebuilt only when a different MutableState is passed in.
            OutlinedTextField(
                value = inputName.value,
                onValueChange = remember(inputName) { { inputName.value = it } },
                placeholder = { Text("名称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Cancel calls no callback and leaves inputName holding whatever was typed.
                val onCancel = remember(sourceItem) { { sourceItem.value = null } }
                TextButton(onClick = onCancel, content = { Text("取消") })
                Spacer(Modifier.width(8.dp))
                // Enabled only for a non-blank name, but the name is used untrimmed. The lookup is
                // an exact, case-sensitive match over all groups, not just the recent ones, so
                // "Book" and "Book " take different paths. When several groups share a name, the
                // first match is reused.
                TextButton(
                    onClick = {
                        // Link to an existing source with the same name, otherwise create a new one
                        val newName = inputName.value
                        val existing = groups.firstOrNull { it.name == newName }
                        if (existing != null) onReuseSourceAndLink(existing, item)
                        else onCreateSourceAndLink(newName, item)
                        sourceItem.value = null
                    },
                    enabled = inputName.value.isNotBlank(),
                    content = { Text("确定") },
                )
            }
        }
    }
}
