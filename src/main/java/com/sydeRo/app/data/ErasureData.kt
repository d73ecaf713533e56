/*
 * Keeps the white cover strokes a user draws over an image as coordinates scaled to 0..1, turns
 * them into JSON and back, stores them in a file beside the image, and paints them onto a bitmap.
 * On save, toJson output is written to the file that getErasureFile names. On load, that file's
 * text goes through fromJson. applyErasure multiplies every point by the target bitmap's size, so
 * the same data fits a bitmap of any resolution.
 */
package com.sydeRo.app.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * 擦除笔画数据 - 序列化为 JSON 存储
 *
 * 对应用户在图片上画的白色粗线条覆盖层
 *
 * JSON 格式:
 * {"strokes":[{"width":0.08,"points":[[0.1,0.2],[0.3,0.4]]}]}
 *
 * 坐标归一化范围 0~1，渲染时乘目标尺寸
 */
data class ErasureData(
    val strokes: List<ErasureStroke> = emptyList()
) {
    /**
     * Each stroke becomes an object with its width and a list of two-element [x, y] arrays, with
     * floats widened to Double. An empty stroke list gives {"strokes":[]}.
     */
    fun toJson(): String {
        val root = JSONObject()
        val strokesArr = JSONArray()
        for (stroke in strokes) {
            val obj = JSONObject()
            obj.put("width", stroke.strokeWidth.toDouble())
            val pointsArr = JSONArray()
            for ((x, y) in stroke.points) {
                val pt = JSONArray()
                pt.put(x.toDouble())
                pt.put(y.toDouble())
                pointsArr.put(pt)
            }
            obj.put("points", pointsArr)
            strokesArr.put(obj)
        }
        root.put("strokes", strokesArr)
        return root.toString()
    }

    companion object {
        /**
         * Any parse failure discards everything and returns empty data rather than a partial
         * result. That includes bad JSON, a missing "strokes" or "points" key, or a point with
         * fewer than two numbers. A missing width alone falls back to 0.05, the same as
         * ErasureStroke's default.
         */
        fun fromJson(jsonStr: String): ErasureData {
            return try {
                val root = JSONObject(jsonStr)
                val strokesArr = root.getJSONArray("strokes")
                val strokes = mutableListOf<ErasureStroke>()
                for (i in 0 until strokesArr.length()) {
                    val obj = strokesArr.getJSONObject(i)
                    val width = obj.optDouble("width", 0.05).toFloat()
                    val pointsArr = obj.getJSONArray("points")
                    val points = mutableListOf<Pair<Float, Float>>()
                    for (j in 0 until pointsArr.length()) {
                        val pt = pointsArr.getJSONArray(j)
                        points.add(pt.getDouble(0).toFloat() to pt.getDouble(1).toFloat())
                    }
                    strokes.add(ErasureStroke(points, width))
                }
                ErasureData(strokes)
            } catch (_: Exception) {
                ErasureData()
            }
        }

        /** 获取图片对应的擦除数据文件 */
        fun getErasureFile(imagePath: String): File {
            // The path is the full image path with ".erase" appended, e.g. "/pics/a.jpg" becomes
            // "/pics/a.jpg.erase".
            return File("$imagePath.erase")
        }

        /** 从文件加载擦除数据 */
        fun load(imagePath: String): ErasureData {
            val file = getErasureFile(imagePath)
            // A missing file means no strokes. Bad content becomes empty data inside fromJson, but
            // an I/O error from readText happens outside that try and propagates.
            return if (file.exists()) {
                fromJson(file.readText())
            } else {
                ErasureData()
            }
        }

        /** 保存擦除数据到文件 */
        fun save(imagePath: String, data: ErasureData) {
            val file = getErasureFile(imagePath)
            // Empty data removes the file instead of writing an empty list, so a later load finds
            // no file and returns empty data.
            if (data.strokes.isEmpty()) {
                file.delete()
            } else {
                file.writeText(data.toJson())
            }
        }

        /**
         * 将擦除笔画应用到 Bitmap - 白色圆润覆盖
         */
        fun applyErasure(bitmap: Bitmap, data: ErasureData): Bitmap {
            // With no strokes the caller gets the very same bitmap back. Otherwise it gets a new
            // mutable ARGB_8888 copy, and the input is left untouched.
            if (data.strokes.isEmpty()) return bitmap

            val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(result)

            val paint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                isAntiAlias = true
            }

            val w = bitmap.width.toFloat()
            val h = bitmap.height.toFloat()

            for (stroke in data.strokes) {
                // Width is scaled by the bitmap width only: 0.05 on an 800-px-wide bitmap gives 40
                // px whatever the height.
                val absWidth = stroke.strokeWidth * w
                paint.strokeWidth = absWidth

                // Strokes with zero or one point draw nothing.
                if (stroke.points.size < 2) continue
                val path = Path()
                val (x0, y0) = stroke.points[0]
                path.moveTo(x0 * w, y0 * h)
                // Each earlier point acts as a control point and each curve ends halfway to the
                // next point, which rounds the corners. For (0,0),(1,0),(1,1) on 100x100, the path
                // runs to (50,0), curves via (100,0) to (100,50), then a line goes to (100,100).
                for (i in 1 until stroke.points.size) {
                    val (prevX, prevY) = stroke.points[i - 1]
                    val (curX, curY) = stroke.points[i]
                    val midX = (prevX + curX) / 2f * w
                    val midY = (prevY + curY) / 2f * h
                    path.quadTo(prevX * w, prevY * h, midX, midY)
                }
                // The loop stops at the last midpoint, so this line extends the stroke to its
                // actual final point.
                val (lastX, lastY) = stroke.points.last()
                path.lineTo(lastX * w, lastY * h)
                canvas.drawPath(path, paint)
            }

            return result
        }
    }
}
