/*
 * Paints erase strokes over an image as smoothed white paths from a DrawScope callback. Points are
 * fractions of the canvas and are scaled by its current size. Committed strokes from erasureData
 * are drawn first in opaque white. The in-progress stroke is drawn on top at 70% opacity and the
 * live brush width.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.sydeRo.app.data.ErasureData

import kotlin.Pair

class EraseStrokeDrawer(
    private val erasureData: MutableState<ErasureData>,
    private val currentStrokePoints: MutableState<List<Pair<Float, Float>>>,
    private val eraseBrushWidth: MutableFloatState,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {

        // Example: on an 800 by 600 canvas the point (0.5, 0.25) maps to (400, 150).
        val imgW = drawScope.size.width
        val imgH = drawScope.size.height

        for (stroke in erasureData.value.strokes) {
            // A stroke with fewer than two points yields no path and is skipped, so a single tap
            // leaves no mark.
            if (stroke.points.size >= 2) {
                val path = Path()
                path.moveTo(
                    stroke.points[0].first * imgW,
                    stroke.points[0].second * imgH,
                )

                // 二次贝塞尔曲线平滑连接
                for (i in 1 until stroke.points.size) {
                    val prev = stroke.points[i - 1]
                    val curr = stroke.points[i]
                    // Each point is a control point, and each curve ends midway to the next point,
                    // which rounds the corners. At i equal to 1 the control point is the start
                    // itself, so that first piece is straight.
                    val midX = (prev.first + curr.first) / 2f * imgW
                    val midY = (prev.second + curr.second) / 2f * imgH
                    path.quadraticBezierTo(
                        prev.first * imgW,
                        prev.second * imgH,
                        midX, midY,
                    )
                }

                // 最后一个点连线
                val last = stroke.points.last()
                // The curves stop at the last midpoint, so this straight piece carries the path on
                // to the final point.
                path.lineTo(last.first * imgW, last.second * imgH)

                // Width is also a fraction of the canvas width, so 0.05 on an 800-pixel canvas
                // draws a 40-pixel band.
                drawScope.drawPath(
                    path = path,
                    // 用白色笔迹遮掩
                    color = Color.White,
                    style = Stroke(
                        width = stroke.strokeWidth * imgW,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }

        // 当前正在绘制的笔迹（实时预览）
        if (currentStrokePoints.value.size >= 2) {
            val path = Path()
            path.moveTo(
                currentStrokePoints.value[0].first * imgW,
                currentStrokePoints.value[0].second * imgH,
            )
            for (i in 1 until currentStrokePoints.value.size) {
                val prev = currentStrokePoints.value[i - 1]
                val curr = currentStrokePoints.value[i]
                val midX = (prev.first + curr.first) / 2f * imgW
                val midY = (prev.second + curr.second) / 2f * imgH
                path.quadraticBezierTo(
                    prev.first * imgW,
                    prev.second * imgH,
                    midX, midY,
                )
            }
            val last = currentStrokePoints.value.last()
            path.lineTo(last.first * imgW, last.second * imgH)
            // This is drawn after the committed strokes, so the live preview sits on top of them.
            drawScope.drawPath(
                path = path,
                color = Color.White.copy(alpha = 0.7f),
                style = Stroke(
                    width = eraseBrushWidth.floatValue * imgW,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }

}
