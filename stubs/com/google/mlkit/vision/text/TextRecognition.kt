// Stand-in for ML Kit's text recognition (ML Kit is not served here). It hands the image on to
// Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim) and answers through the
// served Task API of play-services-tasks.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

/**
 * Writes the bitmap to a temporary PNG, runs tesseract on one background thread and completes the
 * Task with trimmed output; unlike ML Kit, rotationDegrees is ignored.
 */
class Text(val text: String)

class TextRecognizer internal constructor(private val languages: String) {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        worker.execute {
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val process = ProcessBuilder("tesseract", png.absolutePath, "stdout", "-l", languages)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                val out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
                if (process.waitFor() != 0) throw IllegalStateException("tesseract exited with ${process.exitValue()}")
                source.setResult(Text(out.trim()))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }
        return source.task
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.languages)
}
