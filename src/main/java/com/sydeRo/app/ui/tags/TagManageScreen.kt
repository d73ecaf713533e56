package com.sydeRo.app.ui.tags

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.ui.BackNavigationIcon

private val tagColors = listOf("#4CAF50", "#2196F3", "#FF9800", "#F44336", "#9C27B0", "#009688", "#795548", "#607D8B")

private fun parseTagColor(hex: String): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (_: Exception) { Color.Gray }

/**
 * Route "tags": lists the tags, adds one (name and colour), edits and deletes them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagManageScreen(
    tags: List<Tag>,
    onAddTag: (String, String) -> Unit,
    onDeleteTag: (Tag) -> Unit,
    onUpdateTag: (Tag) -> Unit,
    onNavigateBack: () -> Unit,
    onManageGroups: () -> Unit
) {
    var showAdd by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Tag?>(null) }
    var deleting by remember { mutableStateOf<Tag?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("标签管理") },
                navigationIcon = { BackNavigationIcon(onNavigateBack) },
                actions = { TextButton(onClick = onManageGroups) { Text("来源管理") } }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) {
                Icon(Icons.Default.Add, contentDescription = "添加标签")
            }
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            items(tags, key = { it.id }) { tag ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(20.dp).background(parseTagColor(tag.color), CircleShape))
                    Spacer(Modifier.width(12.dp))
                    Text(tag.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    IconButton(onClick = { editing = tag }) {
                        Icon(Icons.Default.Edit, contentDescription = "编辑${tag.name}")
                    }
                    IconButton(onClick = { deleting = tag }) {
                        Icon(Icons.Default.Delete, contentDescription = "删除${tag.name}")
                    }
                }
            }
        }
    }

    if (showAdd) {
        TagEditDialog(title = "添加标签", initialName = "", initialColor = tagColors.first(),
            onDismiss = { showAdd = false },
            onConfirm = { name, color -> onAddTag(name, color); showAdd = false })
    }
    editing?.let { tag ->
        TagEditDialog(title = "编辑标签", initialName = tag.name, initialColor = tag.color,
            onDismiss = { editing = null },
            onConfirm = { name, color -> onUpdateTag(tag.copy(name = name, color = color)); editing = null })
    }
    deleting?.let { tag ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除标签") },
            text = { Text("确定删除标签「${tag.name}」吗？") },
            confirmButton = { TextButton(onClick = { onDeleteTag(tag); deleting = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } }
        )
    }
}

@Composable
private fun TagEditDialog(
    title: String,
    initialName: String,
    initialColor: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit
) {
    var name by remember { mutableStateOf(initialName) }
    var color by remember { mutableStateOf(initialColor) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("标签名称") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    tagColors.forEach { c ->
                        Box(
                            Modifier.size(28.dp).background(parseTagColor(c), CircleShape)
                                .border(if (c.equals(color, true)) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                .clickable { color = c }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim(), color) }, enabled = name.isNotBlank()) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
