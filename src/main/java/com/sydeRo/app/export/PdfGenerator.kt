/*
 * Builds a PDF from a list of mistake records and returns its path, reusing an earlier file when
 * the content hash and name match. generate groups and sorts the records and renders a title page
 * for each group that has group info. It renders one page per readable image: the image is
 * decoded, rotated by EXIF, scaled, optionally overlaid with erasure strokes and joined to a
 * sidebar of date, tag and note. Each page is saved as a JPEG in a per-hash temp folder. writePdf
 * then streams those JPEGs into a hand-built PDF 1.4 file, and the temp files are deleted
 * afterwards.
 */
package com.sydeRo.app.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.db.entities.MistakeWithTag
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

class PdfGenerator(private val context: Context) {

    /**
     * 生成 PDF（带缓存）
     * 相同内容（相同图片+相同标签）不会重复生成
     *
     * @param mistakes 要导出的错题列表
     * @param startDate 起始日期（用于文件名）
     * @param endDate 截止日期（用于文件名）
     * @param tagNames 标签名称列表（用于文件名）
     * @param imageTargetWidth 导出图片宽度像素（控制 PDF 体积和质量）
     * @param applyErasure 是否在导出图片上叠加消除层
     */
    fun generate(
        mistakes: List<MistakeWithTag>,
        startDate: String,
        endDate: String,
        tagNames: List<String> = emptyList(),
        imageTargetWidth: Int = 1200,
        applyErasure: Boolean = false,
        includeNotes: Boolean = true,
        onProgress: ((Float) -> Unit)? = null
    ): String {
        // All output lives under the app's private files directory; mkdirs is harmless when the
        // folder already exists.
        val pdfDir = File(context.filesDir, "pdf")
        pdfDir.mkdirs()

        // The hash covers image files, group with its name and description, date, note, tag name
        // and colour and the three render options.
        // Together with the file name, this lets an unchanged export reuse the existing PDF.
        val contentHash = generateContentHash(mistakes, imageTargetWidth, applyErasure, includeNotes)
        // Temp pages sit in a folder named by the hash, so exports with different content do not
        // overwrite each other's page files.
        val tmpDir = File(context.filesDir, "pdf_tmp/${contentHash}")
        tmpDir.mkdirs()

        // No tags gives "全部"; otherwise names are joined with "+" and slashes become underscores
        // so the name stays one path segment, e.g. ["A","B/C"] gives "A+B_C".
        val tagPart = if (tagNames.isEmpty()) "全部" else tagNames.joinToString("+").replace('/', '_')
        // Hyphens are removed from each date and the two dates are joined by one hyphen.
        val datePart = "${startDate.replace("-", "")}-${endDate.replace("-", "")}"
        val fileName = "${tagPart}_${datePart}_${contentHash}.pdf"
        val outputFile = File(pdfDir, fileName)

        // Cache hit: the same tags, dates and content hash yield the same name, so the existing
        // path is returned without rendering anything.
        if (outputFile.exists()) {
            return outputFile.absolutePath
        }

        // Runs before the new file exists, so after this export the folder holds the newest older
        // PDF plus the new one.
        cleanOldPdfs(pdfDir, keepCount = 1)

        // Render width in px derived from the requested image width.
        val renderWidth = when {
            imageTargetWidth <= 500 -> 600
            imageTargetWidth <= 800 -> 900
            imageTargetWidth <= 1200 -> 1200
            imageTargetWidth <= 1600 -> 1600
            else -> 2000
        }

        val pages = mutableListOf<PageData>()
        // Records with a null groupId form one bucket that sorts first. The other groups are
        // ordered by their negated updatedAt, so the most recently updated comes first; missing
        // group info counts as 0.
        val grouped = mistakes.groupBy { it.mistake.groupId }
        val sortedGroups = grouped.entries.sortedBy {
            if (it.key == null) Long.MIN_VALUE else -(it.value.firstOrNull()?.group?.updatedAt ?: 0L)
        }
        // Counts mistakes only, including ones skipped later; title pages are not part of the
        // progress.
        val totalCount = mistakes.size
        var processed = 0

        for ((_, groupMistakes) in sortedGroups) {
            val sortedMistakes = groupMistakes.sortedByDescending { it.mistake.createdAt }
            val groupInfo = sortedMistakes.firstOrNull()?.group
            // A title page is added only when the group's newest record carries group info.
            if (groupInfo != null) {
                val titleWidth = 800
                val titleHeight = 300
                val titleBitmap = Bitmap.createBitmap(titleWidth, titleHeight, Bitmap.Config.RGB_565)
                val tCanvas = Canvas(titleBitmap)
                tCanvas.drawColor(Color.WHITE)
                val tPaint = Paint().apply { textSize = 32f; isFakeBoldText = true; color = Color.parseColor("#1a1a1a"); isAntiAlias = true }
                val dPaint = Paint().apply { textSize = 18f; color = Color.parseColor("#666666"); isAntiAlias = true }
                val cPaint = Paint().apply { textSize = 14f; color = Color.parseColor("#999999"); isAntiAlias = true }
                tCanvas.drawText(groupInfo.name, 40f, 70f, tPaint)
                // The description is cut into 35-character lines drawn 26 px apart from y=110; the
                // count line is drawn at y=270.
                groupInfo.description?.let { desc ->
                    desc.chunked(35).forEachIndexed { idx, line ->
                        tCanvas.drawText(line, 40f, 110f + idx * 26f, dPaint)
                    }
                }
                tCanvas.drawText("共 ${sortedMistakes.size} 题", 40f, titleHeight - 30f, cPaint)
                val tFile = File(tmpDir, "page_title_${groupInfo.id}.jpg")
                tFile.outputStream().use { titleBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                titleBitmap.recycle()
                pages.add(PageData(titleWidth, titleHeight, tFile))
            }

            for (item in sortedMistakes) {
                try {
                    val file = File(item.mistake.imagePath)
                    // The continue statements inside this try still run the finally block, so
                    // skipped items advance the progress.
                    if (!file.exists()) continue

                    // Decode bounds
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // A bounds-only decode reads the size without allocating pixels; a size of
                    // zero or less means the file can't be decoded.
                    BitmapFactory.decodeFile(file.absolutePath, opts)
                    val origW = opts.outWidth; val origH = opts.outHeight
                    if (origW <= 0 || origH <= 0) continue

                    // Load erasure data if needed
                    val erasureData = if (applyErasure) ErasureData.load(item.mistake.imagePath) else null
                    val hasErasure = erasureData != null && erasureData.strokes.isNotEmpty()

                    // Calculate inSampleSize from renderWidth target
                    val sampleSize = if (imageTargetWidth > 1600) 1
                        else maxOf(1, minOf(origW / renderWidth, origH / renderWidth))

                    // Use RGB_565 without erasure for 50% memory savings
                    val decodeOpts = BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                        inPreferredConfig = if (hasErasure) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
                    }
                    var bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOpts) ?: continue

                    // Correct EXIF orientation
                    val exif = ExifInterface(file.absolutePath)
                    val orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                    // Only the three plain rotation tags are handled; every other orientation
                    // value leaves the image unrotated.
                    val rotationDegrees = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                    if (rotationDegrees != 0f) {
                        val matrix = Matrix().apply { postRotate(rotationDegrees) }
                        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        // createBitmap may return the same instance, so the source is recycled
                        // only when a new bitmap was made.
                        if (rotated != bitmap) bitmap.recycle()
                        bitmap = rotated
                    }

                    // Scale to final width (skip if already at target width)
                    val targetW = if (imageTargetWidth > 1600) bitmap.width else renderWidth
                    val ratio = targetW.toFloat() / bitmap.width
                    val targetH = (bitmap.height * ratio).toInt()
                    val scaledBitmap = if (bitmap.width != targetW) {
                        Bitmap.createScaledBitmap(bitmap, targetW, targetH, true).also { bitmap.recycle() }
                    } else bitmap

                    // Apply erasure if needed
                    val erased = if (hasErasure) ErasureData.applyErasure(scaledBitmap, erasureData!!) else null
                    // If applyErasure returns the input itself or nothing was erased, the scaled
                    // bitmap is kept and not recycled.
                    val finalBitmap = erased?.takeIf { it !== scaledBitmap }?.also { scaledBitmap.recycle() } ?: scaledBitmap

                    // Generate sidebar
                    val sidebarW = ((finalBitmap.width * 0.18f).toInt()).coerceIn(120, 300)
                    val sidePadding = 12f
                    val dateStr = item.mistake.date
                    val tagName = item.tag?.name ?: ""
                    val tagColor = item.tag?.color ?: "#1a73e8"
                    val noteContent = if (includeNotes) item.mistake.note else null

                    // Sidebar text paints
                    val datePaint = Paint().apply { textSize = (sidebarW * 0.11f).coerceIn(14f, 24f); color = Color.parseColor("#666666"); isAntiAlias = true }
                    // An invalid tag colour string falls back to the default blue instead of
                    // failing the page.
                    val tagPaint = Paint().apply { textSize = (sidebarW * 0.10f).coerceIn(13f, 22f); color = try { Color.parseColor(tagColor) } catch (_: Exception) { Color.parseColor("#1a73e8") }; isAntiAlias = true; isFakeBoldText = true }
                    val noteLabelPaint = Paint().apply { textSize = (sidebarW * 0.09f).coerceIn(12f, 20f); color = Color.parseColor("#1a1a1a"); isAntiAlias = true; isFakeBoldText = true }
                    val noteTextPaint = Paint().apply { textSize = (sidebarW * 0.085f).coerceIn(11f, 18f); color = Color.parseColor("#333333"); isAntiAlias = true }
                    val sidebarTextWidth = (sidebarW - sidePadding * 2)

                    // Pre-wrap note text
                    val wrappedLines = mutableListOf<String>()
                    // Each source line is broken where the measured text fills the sidebar width
                    // (for 216 px, 216 - 24 = 192). Empty source lines are kept as blank lines.
                    if (!noteContent.isNullOrBlank()) {
                        for (rawLine in noteContent.split("\n")) {
                            if (rawLine.isEmpty()) { wrappedLines.add(""); continue }
                            var start = 0
                            while (start < rawLine.length) {
                                val count = noteTextPaint.breakText(rawLine, start, rawLine.length, true, sidebarTextWidth, null)
                                wrappedLines.add(rawLine.substring(start, start + count))
                                start += count
                            }
                        }
                    }

                    // Page height equals the image height, so the sidebar never makes the page
                    // taller. sx records the image width before the image bitmap is recycled.
                    val combinedBitmap = Bitmap.createBitmap(finalBitmap.width + sidebarW, finalBitmap.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(combinedBitmap)
                    canvas.drawColor(Color.WHITE)
                    canvas.drawBitmap(finalBitmap, 0f, 0f, null)
                    val sx = finalBitmap.width.toFloat()
                    finalBitmap.recycle()
                    canvas.drawLine(sx, 0f, sx, combinedBitmap.height.toFloat(), Paint().apply { color = Color.parseColor("#E0E0E0"); strokeWidth = 1.5f })
                    // cy is the running text baseline. The date sits at one text size plus
                    // padding, and each drawn item moves it down by 1.6 times its text size.
                    var cy = datePaint.textSize + sidePadding
                    canvas.drawText(dateStr, sx + sidePadding, cy, datePaint); cy += datePaint.textSize * 1.6f
                    if (tagName.isNotBlank()) {
                        canvas.drawText(tagName, sx + sidePadding, cy, tagPaint); cy += tagPaint.textSize * 1.6f
                    }
                    if (wrappedLines.isNotEmpty()) {
                        cy += 4f
                        canvas.drawLine(sx + sidePadding, cy, sx + sidebarW - sidePadding, cy, Paint().apply { color = Color.parseColor("#EEEEEE"); strokeWidth = 1f })
                        cy += noteLabelPaint.textSize + 8f
                        canvas.drawText("笔记", sx + sidePadding, cy, noteLabelPaint)
                        cy += (noteLabelPaint.textSize * 0.8f)
                        val lineHeight = noteTextPaint.textSize * 1.5f
                        for (line in wrappedLines) {
                            cy += lineHeight
                            // Note lines stop once the baseline passes the bottom padding; the
                            // remaining lines are dropped.
                            if (cy > combinedBitmap.height - sidePadding) break
                            if (line.isNotEmpty()) canvas.drawText(line, sx + sidePadding, cy, noteTextPaint)
                        }
                    }

                    // Write page to temp file
                    val pW = combinedBitmap.width; val pH = combinedBitmap.height
                    val tFile = File(tmpDir, "page_${item.mistake.id}.jpg")
                    tFile.outputStream().use { combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                    combinedBitmap.recycle()
                    pages.add(PageData(pW, pH, tFile))
                } catch (e: Exception) {
                    // Any failure while rendering one record is logged and that record is left out
                    // of the PDF.
                    Log.e("PdfGenerator", "Error", e)
                } finally {
                    processed++
                    if (totalCount > 0 && (processed % maxOf(1, totalCount / 50) == 0 || processed == totalCount)) {
                        onProgress?.invoke(processed.toFloat() / totalCount)
                    }
                }
            }
        }

        try {
            // Pages are written in list order: each group's title page followed by its records,
            // newest first.
            writePdf(outputFile, pages)
        } catch (e: Exception) {
            // A partly written file must not be returned as the cached PDF by a later export.
            outputFile.delete()
            throw e
        } finally {
            // Page JPEGs are always deleted; removing tmpDir succeeds only once it is empty.
            pages.forEach { it.cleanup() }
            try { tmpDir.delete() } catch (_: Exception) {}
        }

        return outputFile.absolutePath
    }

    /**
     * Each record contributes its image path and modification time, group, date, a hash of the
     * note, tag and group text, and the erasure file time when erasure is on. Record order changes
     * the hash. String.hashCode is 32-bit, printed as unsigned hex of up to 8 digits.
     */
    private fun generateContentHash(mistakes: List<MistakeWithTag>, quality: Int, applyErasure: Boolean = false, includeNotes: Boolean = true): String {
        val content = buildString {
            append("q=$quality;e=${if (applyErasure) 1 else 0};n=${if (includeNotes) 1 else 0};")
            for (m in mistakes) {
                val lastModified = File(m.mistake.imagePath).let { if (it.exists()) it.lastModified() else 0L }
                append("${m.mistake.imagePath}|$lastModified|${m.mistake.groupId}|${m.mistake.date}|${m.mistake.note?.hashCode() ?: 0}|${m.tag?.name ?: ""}|${m.tag?.color ?: ""}|${m.group?.name ?: ""}|${m.group?.description ?: ""}")
                if (applyErasure) {
                    val er = ErasureData.getErasureFile(m.mistake.imagePath)
                    append("|er${if (er.exists()) er.lastModified() else 0L}")
                }
                append(";")
            }
        }
        return content.hashCode().toUInt().toString(16)
    }

    private fun cleanOldPdfs(pdfDir: File, keepCount: Int) {
        // listFiles returns null on an I/O error, and the method then does nothing.
        val files = pdfDir.listFiles { f -> f.extension == "pdf" } ?: return
        if (files.size <= keepCount) return
        // Sorting oldest first and dropping the last keepCount keeps the newest files.
        files.sortedBy { it.lastModified() }.dropLast(keepCount).forEach { it.delete() }
    }

    /**
     * Pixel sizes double as PDF point sizes, so one image pixel maps to one point on the page.
     */
    private class PageData(val width: Int, val height: Int, val tempFile: File) {
        /**
         * Read at write time to fill the image's /Length, so it must match the bytes that copyTo
         * streams.
         */
        val byteSize: Long get() = tempFile.length()
        fun openStream(): InputStream = tempFile.inputStream()
        fun cleanup() { try { tempFile.delete() } catch (_: Exception) {} }
    }

    /**
     * Objects are numbered 1 for the catalog, 2 for the page tree, then 3i+3 page, 3i+4 image and
     * 3i+5 content for page i. objects stores each object's byte offset in that order for the xref
     * table, and pos counts bytes written so far.
     */
    private fun writePdf(outputFile: File, pages: List<PageData>) {
        val out = BufferedOutputStream(FileOutputStream(outputFile), 65536)
        try {
            var pos = 0L
            val objects = mutableListOf<Long>()
            // Latin-1 encodes one byte per character, so pos matches the file offset exactly.
            fun w(s: String) { val b = s.toByteArray(Charsets.ISO_8859_1); out.write(b); pos += b.size }
            fun copyTo(page: PageData) {
                val buf = ByteArray(32768)
                page.openStream().use { inp ->
                    var r: Int
                    while (inp.read(buf).also { r = it } != -1) { out.write(buf, 0, r); pos += r }
                }
            }

            // The second line is a comment of high-byte characters that marks the file as holding
            // binary data.
            w("%PDF-1.4\n"); w("%âãÏÓ\n")
            objects.add(pos); w("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")
            objects.add(pos)
            // For example, two pages give "3 0 R 6 0 R".
            val kids = (0 until pages.size).map { "${it * 3 + 3} 0 R" }.joinToString(" ")
            w("2 0 obj\n<< /Type /Pages /Kids [ $kids ] /Count ${pages.size} >>\nendobj\n")
            for (i in pages.indices) {
                val p = pages[i]; val pO = i*3+3; val iO = i*3+4; val cO = i*3+5
                objects.add(pos)
                w("$pO 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.width} ${p.height}] /Contents $cO 0 R /Resources << /XObject << /Img $iO 0 R >> >> >>\nendobj\n")
                objects.add(pos)
                // The JPEG bytes are embedded unchanged and decoded by the reader via DCTDecode.
                w("$iO 0 obj\n<< /Type /XObject /Subtype /Image /Width ${p.width} /Height ${p.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${p.byteSize} >>\nstream\n")
                copyTo(p)
                w("\nendstream\nendobj\n")
                // The cm matrix stretches the unit-square image to the full page; cs is ASCII, so
                // its length equals its byte count.
                val cs = "q\n${p.width} 0 0 ${p.height} 0 0 cm\n/Img Do\nQ\n"
                objects.add(pos)
                w("$cO 0 obj\n<< /Length ${cs.length} >>\nstream\n${cs}endstream\nendobj\n")
            }
            // There are 3n+2 objects; the xref has one more entry for the free object 0. Each
            // entry is exactly 20 bytes, as the format requires.
            val xrefPos = pos; val total = pages.size*3+2
            w("xref\n0 ${total+1}\n")
            w("0000000000 65535 f \n")
            for (o in objects) w(String.format(Locale.ROOT, "%010d 00000 n \n", o))
            w("trailer\n<< /Size ${total+1} /Root 1 0 R >>\n")
            w("startxref\n${xrefPos}\n%%EOF\n")
            out.flush()
        } finally {
            // Closing in finally releases the file even on failure; generate then deletes the
            // partial output.
            out.close()
        }
    }
}
