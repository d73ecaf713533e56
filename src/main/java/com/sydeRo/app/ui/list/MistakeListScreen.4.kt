package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.widget.Toast
import java.io.FileOutputStream

/**
 * Stacks the bottom image under the top one and overwrites topPath with the JPEG result. onResult
 * runs only on success. Any failure shows a toast instead.
 */
internal fun mergeImages(context: Context, topPath: String, bottomPath: String, onResult: (String) -> Unit) {
    try {
        val topBitmap = BitmapFactory.decodeFile(topPath)
        val bottomBitmap = BitmapFactory.decodeFile(bottomPath)
        
        if (topBitmap == null || bottomBitmap == null) {
            Toast.makeText(context, "图片加载失败", Toast.LENGTH_SHORT).show()
            return
        }

        // 统一宽度，取较大的那个
        val targetWidth = maxOf(topBitmap.width, bottomBitmap.width)
        
        // 缩放图片到相同宽度
        val scaledTop = if (topBitmap.width != targetWidth) {
            // Scales up to the wider width while keeping the aspect ratio; e.g. 800x600 to a 1200
            // target gives ratio 1.5 and height 900. The height is truncated toward zero.
            val ratio = targetWidth.toFloat() / topBitmap.width
            Bitmap.createScaledBitmap(topBitmap, targetWidth, (topBitmap.height * ratio).toInt(), true).also { topBitmap.recycle() }
        } else topBitmap
        
        val scaledBottom = if (bottomBitmap.width != targetWidth) {
            val ratio = targetWidth.toFloat() / bottomBitmap.width
            Bitmap.createScaledBitmap(bottomBitmap, targetWidth, (bottomBitmap.height * ratio).toInt(), true).also { bottomBitmap.recycle() }
        } else bottomBitmap

        // 创建新 Bitmap
        val combinedHeight = scaledTop.height + scaledBottom.height
        val result = Bitmap.createBitmap(targetWidth, combinedHeight, Bitmap.Config.ARGB_8888)
        
        val canvas = Canvas(result)
        canvas.drawBitmap(scaledTop, 0f, 0f, null)
        // Offset by the top height so the two images do not overlap.
        canvas.drawBitmap(scaledBottom, 0f, scaledTop.height.toFloat(), null)
        
        // Safe to recycle here because the pixels are already drawn into result.
        scaledTop.recycle()
        scaledBottom.recycle()

        // 保存到文件，直接覆盖第一张 (状态中的图)
        FileOutputStream(topPath).use { out ->
            result.compress(Bitmap.CompressFormat.JPEG, 92, out)
        }
        result.recycle()
        
        onResult(topPath)
        Toast.makeText(context, "拼接成功", Toast.LENGTH_SHORT).show()
        
    } catch (e: Exception) {
        Toast.makeText(context, "拼接失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
