/*
 * Works in two steps: a call outside edit mode stops erasing and starts crop editing, and a later
 * call with a crop rectangle crops the image file in place. The rectangle is in displayed-image
 * units and is scaled to bitmap pixels. Stored erasure strokes are remapped to the cropped frame
 * and saved again. Exceptions only show a toast and leave editing on.
 */
package com.sydeRo.app.ui.list

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import com.sydeRo.app.data.ErasureData
import java.io.FileOutputStream

internal class CropAndSaveAction(private val imagePath: String, private val context: Context, private val onSaved: () -> Unit, private val isEditing: MutableState<Boolean>, private val cropRect: MutableState<RectF?>, private val imageSize: MutableState<Size>, private val erasureData: MutableState<ErasureData>, private val saved: MutableState<Boolean>, private val imgCacheKey: MutableLongState, private val isErasing: MutableState<Boolean>) : () -> Unit {
    @SuppressLint("UseKtx")
    override fun invoke() {
        if (isEditing.value) { if (cropRect.value != null) {
            // If the file fails to decode, the method returns with no message and no change to any
            // state.
            try { val src = BitmapFactory.decodeFile(imagePath) ?: return; val cr = cropRect.value ?: return
                // Scales from displayed size to pixels: a 2000 px bitmap shown 500 wide gives 4,
                // so a left edge of 100 becomes 400.
                val scaleX = src.width / imageSize.value.width; val scaleY = src.height / imageSize.value.height
                val l = (cr.left * scaleX).toInt().coerceIn(0, src.width - 1); val t = (cr.top * scaleY).toInt().coerceIn(0, src.height - 1)
                // Right and bottom are forced past left and top, so the crop is always at least
                // one pixel in each direction.
                val r = (cr.right * scaleX).toInt().coerceIn(l + 1, src.width); val b = (cr.bottom * scaleY).toInt().coerceIn(t + 1, src.height)
                val cropped = Bitmap.createBitmap(src, l, t, r - l, b - t)
                // Overwrites the source file as JPEG at quality 90 before the strokes are
                // remapped.
                FileOutputStream(imagePath).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                if (erasureData.value.strokes.isNotEmpty()) { val origW = src.width.toFloat(); val origH = src.height.toFloat()
                    val cropW = (r - l).toFloat(); val cropH = (b - t).toFloat()
                    // Remap normalized stroke points into the cropped image, dropping points outside it
                    val adjustedStrokes = erasureData.value.strokes.mapNotNull { stroke ->
                        val newPoints = stroke.points.map { (nx, ny) -> Pair((nx * origW - l) / cropW, (ny * origH - t) / cropH) }.filter { (nx, ny) -> nx in 0f..1f && ny in 0f..1f }
                        // Strokes left with fewer than two points are dropped. Width is multiplied
                        // by origW/cropW, so 2000/1000 doubles it.
                        if (newPoints.size >= 2) stroke.copy(newPoints, stroke.strokeWidth * (origW / cropW)) else null
                    }
                    erasureData.value = ErasureData(adjustedStrokes); ErasureData.save(imagePath, erasureData.value)
                }
                // A fresh timestamp changes the cache key, so readers keyed on it load the image
                // again.
                cropped.recycle(); src.recycle(); saved.value = true; imgCacheKey.longValue = System.currentTimeMillis()
                Toast.makeText(context, "裁剪已保存", Toast.LENGTH_SHORT).show(); cropRect.value = null; isEditing.value = false; onSaved()
            } catch (e: Exception) { Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show() }
        } else Toast.makeText(context, "请先拖动选择裁剪区域", Toast.LENGTH_SHORT).show()
        } else { isErasing.value = false; isEditing.value = true }
    }
}
