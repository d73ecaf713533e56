package com.sydeRo.app.ui.groups

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.ui.BackNavigationIcon

/**
 * The list of sources (groups), newest first: edit name and description, delete after
 * confirming, add available mistakes to a source and remove them from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupManageScreen(
    groups: List<MistakeGroup>,
    mistakes: List<MistakeWithTag>,
    onUpdateGroup: (MistakeGroup) -> Unit,
    onDeleteGroup: (MistakeGroup) -> Unit,
    onAddMistakesToGroup: (Long, List<Long>) -> Unit,
    onRemoveMistakeFromGroup: (MistakeWithTag) -> Unit,
    onNavigateBack: () -> Unit
) {
    val sorted = groups.sortedWith(SortedByUpdatedAtDescending())
    val editingGroupState = remember { mutableStateOf<MistakeGroup?>(null) }
    val addingToGroupState = remember { mutableStateOf<MistakeGroup?>(null) }
    val deletingGroupState = remember { mutableStateOf<MistakeGroup?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val openDeleteConfirm = OpenDeleteConfirmAction(showDeleteConfirm)
    val itemContent = GroupItemContent(sorted, mistakes, editingGroupState, { group ->
        deletingGroupState.value = group
        openDeleteConfirm()
    }, addingToGroupState)

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("来源管理") },
            navigationIcon = {
                BackNavigationIcon(onNavigateBack)
            }
        )
    }) { padding ->
        if (sorted.isEmpty()) {
            Text("还没有来源", Modifier.padding(padding).padding(24.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            items(sorted.size, contentType = ContentTypeForItemIndex(NullItemContentType, sorted)) { index ->
                itemContent(this, index)
            }
        }
    }

    editingGroupState.value?.let { group ->
        val name = remember(group) { mutableStateOf(group.name) }
        val desc = remember(group) { mutableStateOf(group.description ?: "") }
        AlertDialog(
            onDismissRequest = { editingGroupState.value = null },
            title = { Text("编辑来源") },
            text = {
                Column {
                    OutlinedTextField(name.value, GroupEditNameAction(name), label = { Text("来源名称") }, singleLine = true)
                    OutlinedTextField(desc.value, GroupEditDescAction(desc), label = { Text("描述") })
                }
            },
            confirmButton = {
                TextButton(onClick = GroupEditConfirmAction({ newName, newDesc ->
                    onUpdateGroup(group.copy(name = newName, description = newDesc, updatedAt = System.currentTimeMillis()))
                    editingGroupState.value = null
                }, name, desc)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editingGroupState.value = null }) { Text("取消") } }
        )
    }

    val deleting = deletingGroupState.value
    if (showDeleteConfirm.value && deleting != null) {
        AlertDialog(
            onDismissRequest = DismissDeleteConfirmAction(showDeleteConfirm),
            title = { Text("删除来源") },
            text = { Text("删除「${deleting.name}」？其中的错题会保留。") },
            confirmButton = {
                TextButton(onClick = DeleteConfirmAction({ onDeleteGroup(deleting) }, showDeleteConfirm)) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = DismissDeleteConfirmAction(showDeleteConfirm)) { Text("取消") } }
        )
    }

    addingToGroupState.value?.let { group ->
        val selectedIds = remember(group) { mutableStateListOf<Long>() }
        val inGroup = mistakes.filter { it.mistake.groupId == group.id }
        AlertDialog(
            onDismissRequest = { addingToGroupState.value = null },
            title = { Text("「${group.name}」的错题") },
            text = {
                Column {
                    inGroup.forEach { item ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("${item.mistake.date} ${item.tag?.name ?: "未分类"}", Modifier.weight(1f))
                            IconButton(onClick = { onRemoveMistakeFromGroup(item) }) {
                                Icon(Icons.Default.Close, contentDescription = "移出来源")
                            }
                        }
                    }
                    Text("添加错题")
                    LazyColumn(Modifier.heightIn(max = 320.dp), content = AvailableMistakesContent(mistakes - inGroup.toSet(), selectedIds))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onAddMistakesToGroup(group.id, selectedIds.toList())
                    addingToGroupState.value = null
                }) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { addingToGroupState.value = null }) { Text("取消") } }
        )
    }
}
