/*
 * Runs ML Kit's Chinese text recognizer over stored images and writes any non-blank text back to
 * the repository by mistake id. Work arrives two ways: enqueue puts single tasks on an unbounded
 * channel, and one worker coroutine started at construction drains it in order; rebuildIndex walks
 * every mistake the repository reports as lacking text and reports its progress. Both paths go
 * through recognizeText, which downsamples the image before recognition. An image that fails is
 * logged and skipped without stopping the rest.
 */
package com.sydeRo.app.ocr

import android.content.Context
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.sydeRo.app.data.repository.MistakeRepository
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class OcrService(
    private val context: Context,
    private val repository: MistakeRepository,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "OcrService"
    }

    private val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    /**
     * UNLIMITED capacity means trySend in enqueue does not suspend or drop a task for lack of
     * room.
     */
    private val taskChannel = Channel<OcrTask>(Channel.UNLIMITED)

    /**
     * Null means no rebuild is being shown. During a rebuild it holds images done against the
     * total.
     */
    private val _rebuildProgress = MutableStateFlow<RebuildProgress?>(null)
    val rebuildProgress: StateFlow<RebuildProgress?> = _rebuildProgress.asStateFlow()

    init {
        scope.launch(Dispatchers.IO) {
            // Tasks are processed one at a time in send order, so recognitions from this path
            // never overlap each other.
            for (task in taskChannel) {
                try {
                    val ocrText = recognizeText(task.imagePath)
                    // Null or blank results leave any stored text untouched rather than
                    // overwriting it with nothing.
                    if (!ocrText.isNullOrBlank()) {
                        repository.updateOcrText(task.mistakeId, ocrText)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "OCR failed for ${task.imagePath}", e)
                }
            }
        }
    }

    fun enqueue(mistakeId: Long, imagePath: String) {
        taskChannel.trySend(OcrTask(mistakeId, imagePath))
    }

    fun rebuildIndex() {
        scope.launch(Dispatchers.IO) {
            try {
                val mistakes = repository.getMistakesWithoutOcr()
                val total = mistakes.size
                // With nothing to do, it shows 0 of 0 for one second so the caller can observe the
                // empty run before it clears to null.
                if (total == 0) {
                    _rebuildProgress.value = RebuildProgress(0, 0)
                    delay(1000)
                    _rebuildProgress.value = null
                    return@launch
                }

                _rebuildProgress.value = RebuildProgress(0, total)

                mistakes.forEachIndexed { index, mistake ->
                    try {
                        val ocrText = recognizeText(mistake.imagePath)
                        if (!ocrText.isNullOrBlank()) {
                            repository.updateOcrText(mistake.id, ocrText)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Rebuild OCR failed for ${mistake.imagePath}", e)
                    }
                    // Progress advances even when an image fails, so current reaches total. For
                    // example, with 3 mistakes it ends at 3 of 3.
                    _rebuildProgress.value = RebuildProgress(index + 1, total)
                }

                // The final full count stays visible for half a second before being cleared.
                delay(500)
                _rebuildProgress.value = null
            } catch (e: Exception) {
                Log.e(TAG, "Rebuild index failed", e)
                _rebuildProgress.value = null
            }
        }
    }

    private suspend fun recognizeText(path: String): String? {
        val file = File(path)
        if (!file.exists()) return null

        val opts = android.graphics.BitmapFactory.Options()
        // With inJustDecodeBounds set, this call reads only the dimensions into opts and allocates
        // no pixels.
        opts.inJustDecodeBounds = true
        android.graphics.BitmapFactory.decodeFile(path, opts)
        val origW = opts.outWidth
        val origH = opts.outHeight
        if (origW <= 0 || origH <= 0) return null

        // Downsample large images so the decoded width stays close to targetWidth
        val targetWidth = 1200
        // Integer division gives, for example, 3000 / 1200 = 2, which decodes at 1500 wide. Widths
        // up to 2399 give 1, which decodes at full size.
        val sampleSize = if (origW > targetWidth) origW / targetWidth else 1
        val decodeOpts = android.graphics.BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            // RGB_565 uses two bytes per pixel instead of four.
            inPreferredConfig = android.graphics.Bitmap.Config.RGB_565
        }
        val bitmap = android.graphics.BitmapFactory.decodeFile(path, decodeOpts) ?: return null

        return try {
            val image = InputImage.fromBitmap(bitmap, 0)
            // This bridges ML Kit's callback Task into a suspend call. A blank result resumes with
            // null, and a failure is rethrown to the caller's catch.
            suspendCancellableCoroutine { cont ->
                recognizer.process(image)
                    .addOnSuccessListener { result ->
                        cont.resume(result.text.ifBlank { null })
                    }
                    .addOnFailureListener { e ->
                        cont.resumeWithException(e)
                    }
            }
        } finally {
            // Runs after the suspension resumes or throws, so the bitmap is released once
            // recognition is finished with it.
            bitmap.recycle()
        }
    }

    private data class OcrTask(val mistakeId: Long, val imagePath: String)

    data class RebuildProgress(val current: Int, val total: Int)
}
