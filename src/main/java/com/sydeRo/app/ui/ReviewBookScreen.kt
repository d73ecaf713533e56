/*
 * Observes PdfTaskManager's task list and renders one card per task, newest first. File work such
 * as measuring storage, cleaning and deleting runs on Dispatchers.IO, and only the toasts run back
 * on the main thread. Storage usage is recomputed whenever the task list changes and after each
 * cleanup. Generating always submits two tasks that share one pairId: an exercise with erasure and
 * an answer without. Opening a completed task shows its resultPath in PdfViewerDialog, with
 * sharing through sharePdf.
 */
package com.sydeRo.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.export.PdfTask
import com.sydeRo.app.export.PdfTaskManager
import com.sydeRo.app.ui.components.WaveProgress
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 错题复习本：PdfTaskManager 的任务列表（练习/答案/导出）、进度、打开、删除、占用空间与清理。
 * autoGenerate 为 true 时，打开即按当前筛选提交一对练习/答案任务。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewBookScreen(
    onBack: () -> Unit,
    tags: List<Tag>,
    startDate: String,
    endDate: String,
    selectedTagIds: Set<Long>,
    autoGenerate: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Obtained through getInstance and remembered, so recompositions reuse the same manager.
    val manager = remember { PdfTaskManager.getInstance(context) }
    val tasks by manager.tasksFlow.collectAsState()
    var storage by remember { mutableLongStateOf(0L) }
    var openTask by remember { mutableStateOf<PdfTask?>(null) }

    // Keyed on tasks, so each change in the list, such as a task finishing or being deleted,
    // triggers a new size reading on IO.
    LaunchedEffect(tasks) { storage = withContext(Dispatchers.IO) { manager.getStorageUsage() } }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (autoGenerate) submitReviewBook(manager, tags, startDate, endDate, selectedTagIds)
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text("错题复习本") },
                modifier = Modifier.statusBarsPadding(),
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = {
                    TextButton(onClick = {
                        scope.launch {
                            // The freed byte count comes back from cleanOrphanFiles. Storage is
                            // read again here because the effect above runs only when tasks
                            // changes.
                            val freed = withContext(Dispatchers.IO) { manager.cleanOrphanFiles() }
                            storage = withContext(Dispatchers.IO) { manager.getStorageUsage() }
                            Toast.makeText(context, "已清理 ${formatSize(freed)}", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("清理") }
                }
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("占用空间：${formatSize(storage)}", style = MaterialTheme.typography.bodySmall)
                // Uses the same dates and tags as the automatic submission, and submits a new pair
                // on every tap.
                Button(onClick = { submitReviewBook(manager, tags, startDate, endDate, selectedTagIds) }) {
                    Text("生成复习本")
                }
            }
            // Drawn above the LazyColumn, which is still composed but has no items.
            if (tasks.isEmpty()) {
                Text("暂无复习本", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Re-sorted by createdAt, newest first, on each recomposition. The id keys keep
                // each card's identity across progress updates.
                items(tasks.sortedByDescending { it.createdAt }, key = { it.id }) { task ->
                    ReviewTaskCard(task, onOpen = { openTask = task }, onDelete = {
                        scope.launch {
                            // A one-element array that deletePdfFile fills; freed[0] is then read
                            // as the number of bytes released.
                            val freed = LongArray(1)
                            withContext(Dispatchers.IO) { manager.deletePdfFile(task.id, freed) }
                            Toast.makeText(context, "已删除，释放 ${formatSize(freed[0])}", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }
    }

    // return@let skips the dialog when a task has no resultPath.
    openTask?.let { task ->
        val path = task.resultPath ?: return@let
        PdfViewerDialog(path, task.displayName, onDismiss = { openTask = null }, onShare = { sharePdf(context, path) })
    }
}

/**
 * Shows the wave indicator only for queued or running tasks, 打开 only for completed ones, and 删除
 * for every status except running.
 */
@Composable
private fun ReviewTaskCard(task: PdfTask, onOpen: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (task.status == PdfTask.TaskStatus.RUNNING || task.status == PdfTask.TaskStatus.QUEUED) {
                WaveProgress(progress = task.progress)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(task.displayName, style = MaterialTheme.typography.titleSmall)
                Text("${task.startDate} ~ ${task.endDate}", style = MaterialTheme.typography.bodySmall)
                Text(
                    when (task.status) {
                        PdfTask.TaskStatus.QUEUED -> "排队中"
                        // progress is a fraction: 0.427 gives 生成中 42%, because toInt truncates.
                        PdfTask.TaskStatus.RUNNING -> "生成中 ${(task.progress * 100).toInt()}%"
                        PdfTask.TaskStatus.COMPLETED -> "已完成"
                        // A null error message leaves just the 失败： prefix.
                        PdfTask.TaskStatus.FAILED -> "失败：${task.errorMessage ?: ""}"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (task.status == PdfTask.TaskStatus.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (task.status == PdfTask.TaskStatus.COMPLETED) {
                TextButton(onClick = onOpen) { Text("打开") }
            }
            // A running task is still writing its file, so it cannot be deleted yet.
            if (task.status != PdfTask.TaskStatus.RUNNING) {
                TextButton(onClick = onDelete) { Text("删除") }
            }
        }
    }
}

/** 练习（叠加消除层）与答案（原图）成对提交，共用 pairId。 */
private fun submitReviewBook(
    manager: PdfTaskManager,
    tags: List<Tag>,
    startDate: String,
    endDate: String,
    selectedTagIds: Set<Long>
) {
    // Names follow the order of tags, not of the selection. A selected id with no matching tag
    // adds no name.
    val names = tags.filter { it.id in selectedTagIds }.map { it.name }
    // No selection labels both tasks 全部. For example, tags 数学 and 物理 give "数学+物理 练习" and "数学+物理
    // 答案".
    val label = if (names.isEmpty()) "全部" else names.joinToString("+")
    // One random id links the exercise and its answer so they can be matched as a pair.
    val pairId = UUID.randomUUID().toString()
    // The exercise is submitted first, with erasure on; the answer below has it off and otherwise
    // the same filters.
    manager.submit(PdfTask(
        type = PdfTask.TaskType.REVIEW_EXERCISE, displayName = "$label 练习", tagNames = names,
        tagIds = selectedTagIds.toList(), startDate = startDate, endDate = endDate,
        applyErasure = true, pairId = pairId
    ))
    manager.submit(PdfTask(
        type = PdfTask.TaskType.REVIEW_ANSWER, displayName = "$label 答案", tagNames = names,
        tagIds = selectedTagIds.toList(), startDate = startDate, endDate = endDate,
        applyErasure = false, pairId = pairId
    ))
}

/**
 * Uses binary units: 1536 bytes gives 1.5 KB, 1048576 gives 1.0 MB, and anything below 1024 shows
 * whole bytes. String.format uses the default locale, so the decimal mark may be a comma.
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
    bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}
