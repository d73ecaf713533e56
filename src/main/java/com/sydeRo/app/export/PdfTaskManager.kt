/*
 * Queues PDF export jobs, runs them in the background and manages the files they leave on disk.
 * Tasks live in one in-memory list that doubles as the lock. After a change the code usually
 * rewrites the list as JSON in filesDir and publishes a copied snapshot through tasksFlow. submit
 * adds a QUEUED task and tryRunNext promotes the first QUEUED one to RUNNING, then launches
 * runTask. runTask queries mistakes, calls PdfGenerator and moves the result into review_books,
 * and onTaskDone releases the slot and starts the next task. Deletion and orphan cleanup match
 * review_books files to tasks by file name.
 */
package com.sydeRo.app.export

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sydeRo.app.SydeRoApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** PDF 生成任务管理器（单例），维护任务队列，顺序执行，持久化到 filesDir */
class PdfTaskManager private constructor(private val context: Context) {

    private val gson = Gson()
    private val tasksFile = File(context.filesDir, TASKS_FILE)
    /**
     * Also serves as the monitor for every synchronized block below, so list reads and writes from
     * callers and task coroutines are serialized through it.
     */
    private val _tasks = mutableListOf<PdfTask>()
    private val _tasksFlow = MutableStateFlow<List<PdfTask>>(emptyList())
    val tasksFlow: StateFlow<List<PdfTask>> = _tasksFlow

    /**
     * Raised in tryRunNext and lowered in onTaskDone; it caps how many tasks run at once, compared
     * against MAX_CONCURRENT.
     */
    private var runningCount = 0
    /**
     * A SupervisorJob keeps one failed task coroutine from cancelling the scope for later tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        loadTasks()
        // 重置上次残留的 RUNNING 任务为 QUEUED
        _tasks.filter { it.status == PdfTask.TaskStatus.RUNNING }
            .forEach { it.status = PdfTask.TaskStatus.QUEUED; it.progress = 0f }
        saveTasks()
        emitTasks()
        // Resumes the queue, including tasks that were just reset from RUNNING.
        tryRunNext()
    }

    /** 提交新任务，立即返回并加入队列 */
    fun submit(task: PdfTask) {
        synchronized(_tasks) {
            _tasks.add(task)
            saveTasks()
            emitTasks()
        }
        // Called after the lock is released; tryRunNext takes the lock itself.
        tryRunNext()
    }

    /**
     * 删除任务对应的 PDF 文件，并从列表移除。
     * 同步方法：同一时刻只处理一个删除请求。
     * 释放的字节数写入 outFreedBytes[0]（如提供）；任务不存在时返回 false。
     */
    fun deletePdfFile(taskId: String, outFreedBytes: LongArray? = null): Boolean = synchronized(_tasks) {
        // Only the first task with this id is handled.
        val task = _tasks.firstOrNull { it.id == taskId }
        if (task == null) {
            // When supplied, outFreedBytes must have at least one element.
            if (outFreedBytes != null) outFreedBytes[0] = 0L
            return false
        }
        var freed = 0L
        // Becomes false only if the result file existed and could not be deleted; a failed delete
        // of the origin file does not change it.
        var deleted = true

        // 1) 删除 review_books 目录中的结果文件
        task.resultPath?.let { path ->
            val f = File(path)
            if (f.exists()) {
                val size = f.length()
                val ok = try { f.delete() } catch (_: Exception) { false }
                if (ok) freed += size else deleted = false
            }
        }

        // 2) 删除 pdf 目录中的原文件
        task.resultPath?.let { resultPath ->
            val srcName = File(resultPath).name
            // The result name has the form "<id>_<name>" (built in runTask). For id "abc" and
            // "abc_report.pdf" this gives "report.pdf", so pdf/report.pdf is deleted. If the
            // prefix is missing, substringAfter returns "" and this step is skipped.
            val originName = srcName.substringAfter("${task.id}_", "")
            if (originName.isNotEmpty()) {
                val originFile = File(File(context.filesDir, "pdf"), originName)
                if (originFile.exists()) {
                    val size = originFile.length()
                    val ok = try { originFile.delete() } catch (_: Exception) { false }
                    if (ok) freed += size
                }
            }
        }

        // 3) 从列表移除
        _tasks.remove(task)
        saveTasks()
        emitTasks()

        // 4) 主动全量扫描清理孤立文件（磁盘上有但 tasks 中没有引用的）
        freed += cleanOrphanFiles()

        if (outFreedBytes != null) outFreedBytes[0] = freed
        // A task with no resultPath still returns true.
        deleted
    }

    /**
     * 全量清理孤立文件：删除 review_books/ 中未被任何 task.resultPath 引用的文件；
     * 没有排队或运行中的任务时清空 pdf/；清空 pdf_tmp/。
     * 返回释放的字节数。
     */
    fun cleanOrphanFiles(): Long = synchronized(_tasks) {
        var freed = 0L
        try {
            // 扫描 review_books/
            val reviewDir = File(context.filesDir, "review_books")
            if (reviewDir.exists()) {
                // Matching uses bare file names, so a review_books file is kept if any task's
                // result has the same name, whatever its directory.
                val referenced = _tasks.mapNotNull { it.resultPath }
                    .map { File(it).name }
                    .toSet()
                reviewDir.listFiles()?.forEach { file ->
                    if (file.name !in referenced) {
                        val size = file.length()
                        val ok = try { file.delete() } catch (_: Exception) { false }
                        if (ok) freed += size
                    }
                }
            }

            // 扫描 pdf/（仅当没有 QUEUED/RUNNING 任务时清空）
            val pdfDir = File(context.filesDir, "pdf")
            if (pdfDir.exists()) {
                // pdf/ is cleared only when no task is QUEUED or RUNNING.
                val noActive = _tasks.none {
                    it.status == PdfTask.TaskStatus.QUEUED ||
                    it.status == PdfTask.TaskStatus.RUNNING
                }
                if (noActive) {
                    pdfDir.listFiles()?.forEach { file ->
                        val size = file.length()
                        val ok = try { file.delete() } catch (_: Exception) { false }
                        if (ok) freed += size
                    }
                }
            }

            // 清理 pdf_tmp/
            File(context.filesDir, "pdf_tmp").let { tmpDir ->
                tmpDir.listFiles()?.forEach { sub ->
                    val size = sub.walk().filter { it.isFile }.sumOf { it.length() }
                    // The size is summed before deleting, because the files are gone afterwards.
                    // If deleteRecursively fails partway, none of those bytes are counted, even
                    // though some were freed.
                    val ok = try { sub.deleteRecursively() } catch (_: Exception) { false }
                    if (ok) freed += size
                }
            }
        } catch (_: Exception) {
            // 不阻塞主业务
        }
        freed
    }

    /** 深度统计所有 PDF 相关文件占用的磁盘空间（字节） */
    fun getStorageUsage(): Long {
        // Runs without the lock, so files created or deleted meanwhile may or may not be counted.
        var total = 0L
        try {
            File(context.filesDir, "review_books").listFiles()?.forEach {
                total += it.length()
            }
            File(context.filesDir, "pdf").listFiles()?.forEach {
                total += it.length()
            }
            // 递归统计 pdf_tmp/ 下所有文件
            File(context.filesDir, "pdf_tmp").walkTopDown().forEach {
                if (it.isFile) total += it.length()
            }
        } catch (_: Exception) {
            // 不阻塞主业务
        }
        return total
    }

    /** 获取当前任务列表（按创建时间降序） */
    fun getAllTasks(): List<PdfTask> = synchronized(_tasks) {
        // The list is copied before sorting, so callers never hold the live list.
        _tasks.toList().sortedByDescending { it.createdAt }
    }

    private fun tryRunNext() {
        synchronized(_tasks) {
            // With MAX_CONCURRENT = 1, tasks run strictly one after another.
            if (runningCount >= MAX_CONCURRENT) return
            // Takes the earliest QUEUED task in list order, so tasks run in submission order.
            val next = _tasks.firstOrNull { it.status == PdfTask.TaskStatus.QUEUED } ?: return

            next.status = PdfTask.TaskStatus.RUNNING
            runningCount++
            saveTasks()
            emitTasks()

            // runTask only launches a coroutine, so the lock is held just briefly.
            runTask(next)
        }
    }

    private fun runTask(task: PdfTask) {
        scope.launch {
            try {
                // This cast holds because getInstance always passes context.applicationContext, so
                // the application object must be a SydeRoApp.
                val mistakeDao = (context as SydeRoApp)
                    .database.mistakeDao()

                // 在后台查询数据
                val results = if (task.tagIds.isEmpty()) {
                    // An empty tagIds list means no tag filter.
                    mistakeDao.getMistakesByDateRangeList(task.startDate, task.endDate)
                } else {
                    // For tagIds [1, 1, 2], tags 1 and 2 are queried once each. A mistake carrying
                    // both tags comes back twice, and distinctBy keeps its first occurrence.
                    task.tagIds.distinct().flatMap { tagId ->
                        mistakeDao.getMistakesByDateRangeAndTagList(task.startDate, task.endDate, tagId)
                    }.distinctBy { it.mistake.id }
                }

                // This path calls onTaskDone and returns early, so the onTaskDone at the end runs
                // only once.
                if (results.isEmpty()) {
                    task.status = PdfTask.TaskStatus.FAILED
                    task.errorMessage = "所选范围内没有错题"
                    onTaskDone()
                    System.gc()
                    return@launch
                }

                // 生成前先触发 GC
                System.gc()

                // 生成 PDF
                val filePath = PdfGenerator(context).generate(
                    results, task.startDate, task.endDate, task.tagNames,
                    task.imageTargetWidth, task.applyErasure,
                    task.includeNotes
                ) { progress ->
                    task.progress = progress
                    // The progress callback mutates the shared task object and republishes a fresh
                    // snapshot each time.
                    emitTasks()
                }

                // 移动到 review_books 持久目录
                val reviewDir = File(context.filesDir, "review_books")
                reviewDir.mkdirs()
                val src = File(filePath)
                // The task id prefix is what deletePdfFile later strips to find the origin file in
                // pdf/.
                val dest = File(reviewDir, "${task.id}_${src.name}")
                // renameTo can return false, for example across file systems. The fallback copies
                // with overwrite and then deletes the source. If the copy throws, the task ends
                // FAILED.
                val moved = try { src.renameTo(dest) } catch (_: Exception) { false }
                if (!moved) {
                    src.copyTo(dest, true)
                    try { src.delete() } catch (_: Exception) {}
                }

                task.resultPath = dest.absolutePath
                task.status = PdfTask.TaskStatus.COMPLETED
                task.progress = 1f
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is caught before the generic Throwable handler so it gets its
                // own message.
                task.status = PdfTask.TaskStatus.FAILED
                task.errorMessage = "内存不足，请减少题目数量或降低画质"
            } catch (e: Exception) {
                task.status = PdfTask.TaskStatus.FAILED
                task.errorMessage = e.message ?: "未知错误"
            } catch (e: Throwable) {
                task.status = PdfTask.TaskStatus.FAILED
                task.errorMessage = "生成出错: ${e.message}"
            }
            System.gc()
            // Reached after success or any caught failure, so the running slot is always released
            // and the next task starts.
            onTaskDone()
        }
    }

    private fun onTaskDone() {
        synchronized(_tasks) {
            runningCount--
            saveTasks()
            emitTasks()
        }
        tryRunNext()
    }

    private fun emitTasks() {
        // Each task is copied into a new object under the lock, so the published list is not the
        // live list.
        val snapshot = synchronized(_tasks) { _tasks.map { it.copy() } }
        _tasksFlow.value = snapshot
    }

    private fun saveTasks() {
        try {
            // Write failures are ignored, so the file can fall behind memory until the next
            // successful save.
            tasksFile.writeText(gson.toJson(_tasks))
        } catch (_: Exception) {}
    }

    private fun loadTasks() {
        try {
            if (!tasksFile.exists()) return
            val text = tasksFile.readText()
            if (text.isBlank()) return
            // Anything other than a JSON array throws and leaves the list empty.
            val arr = JsonParser.parseString(text).asJsonArray
            _tasks.clear()
            for (elem in arr) {
                // A malformed element is skipped without discarding the rest.
                try {
                    val t = gson.fromJson(elem, PdfTask::class.java)
                    // 丢弃 resultPath 指向已删除文件的任务
                    if (t.status == PdfTask.TaskStatus.COMPLETED && t.resultPath != null) {
                        // COMPLETED tasks whose result file is gone are dropped; the saveTasks in
                        // init then rewrites the file without them.
                        if (!File(t.resultPath!!).exists()) continue
                    }
                    _tasks.add(t)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            _tasks.clear()
        }
    }

    companion object {
        private const val MAX_CONCURRENT = 1
        private const val TASKS_FILE = "pdf_tasks.json"

        @Volatile
        private var instance: PdfTaskManager? = null

        fun getInstance(context: Context): PdfTaskManager {
            return instance ?: synchronized(this) {
                // The applicationContext is stored, which is what makes the SydeRoApp cast in
                // runTask hold.
                instance ?: PdfTaskManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
