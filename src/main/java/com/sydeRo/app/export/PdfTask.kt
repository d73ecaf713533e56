/*
 * Describes one queued PDF job: fixed inputs such as tags, a date range kept as strings, image
 * width and erasure and notes flags, plus mutable status, progress, result path and error fields.
 * Each task gets a random UUID id and its creation time.
 */
package com.sydeRo.app.export

import java.util.UUID

// --- Data structures for Task Queue ---

data class PdfTask(
    val id: String = UUID.randomUUID().toString(),
    val type: TaskType,       // REVIEW_EXERCISE / REVIEW_ANSWER / EXPORT
    val displayName: String,
    val tagNames: List<String> = emptyList(),
    val tagIds: List<Long> = emptyList(),
    val startDate: String,
    val endDate: String,
    val imageTargetWidth: Int = 1200,
    val applyErasure: Boolean = false,
    val includeNotes: Boolean = true,
    // task state
    var status: TaskStatus = TaskStatus.QUEUED,
    var progress: Float = 0f,
    var resultPath: String? = null,
    var errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val pairId: String? = null
) {
    /**
     * Values for the mutable status field; a new task starts as QUEUED.
     */
    enum class TaskStatus { QUEUED, RUNNING, COMPLETED, FAILED }
    enum class TaskType { REVIEW_EXERCISE, REVIEW_ANSWER, EXPORT }
}
