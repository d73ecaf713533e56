/*
 * Runs an endless gesture loop that draws, moves or resizes a crop rectangle held in shared state.
 * Each press picks its mode once, from detectEdge and the current rectangle. Each later event of
 * that press then updates cropRect by the movement since the previous event, clamped to imageSize.
 * Nothing changes until the pointer has moved more than 10 from the press. The loop must run
 * inside an awaitPointerEventScope, as EdgeDragInputBlock does.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 边缘拖拽输入循环处理块。
 *
 * 监听指针拖拽事件，根据触摸位置计算拖拽模式，
 * 执行裁剪框创建、移动或调整边缘等操作。
 *
 * 通过构造函数接收所需的状态依赖，供 Compose pointerInput 作用域调用。
 */
internal class EdgeDragInputLoop(
    private val cropRect: MutableState<RectF?>,
    private val edgeThreshold: Float,
    private val imageSize: MutableState<Size>
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            // Passing requireUnconsumed = false lets a press that another handler already consumed
            // still start a gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            val downPos = down.position
            down.consume()

            var dragMode = 0 // 0=新建, 9=移动, 1-8=边缘调整
            val rect = cropRect.value
            val minSize = 20f

            // Edge and move modes need an existing rectangle wider and taller than 20. Otherwise,
            // or when the press is neither near an edge nor inside, mode 0 draws a fresh rectangle
            // that replaces the old one.
            if (rect != null && rect.width() > minSize && rect.height() > minSize) {
                val detected = detectEdge(edgeThreshold, downPos, rect)
                if (detected > 0) {
                    dragMode = detected
                } else if (rect.contains(downPos.x, downPos.y)) {
                    dragMode = 9
                }
            }

            var isDragging = false
            var prevPos = downPos

            while (true) {
                val event = awaitPointerEvent()
                // An event with no changes ends this press without touching cropRect, and the loop
                // waits for a new down.
                val change = event.changes.firstOrNull() ?: break

                if (!change.pressed) {
                    change.consume()
                    // A release before the drag threshold counts as a tap, which clears the
                    // selection even when it lands inside the rectangle.
                    if (!isDragging) cropRect.value = null
                    break
                }

                val curPos = change.position
                val distance = sqrt(
                    (curPos.x - downPos.x) * (curPos.x - downPos.x) +
                    (curPos.y - downPos.y) * (curPos.y - downPos.y)
                )
                // Distance is measured from the press, not from the previous event, and the flag
                // never resets within a press.
                if (!isDragging && distance > 10f) isDragging = true

                if (isDragging) {
                    val dx = curPos.x - prevPos.x
                    val dy = curPos.y - prevPos.y
                    val sizeW = imageSize.value.width
                    val sizeH = imageSize.value.height

                    when (dragMode) {
                        0 -> {
                            // Example: press (50,60), current (20,90), image 200×80 gives left 20,
                            // top 60, right 50, bottom 80.
                            cropRect.value = RectF(
                                max(min(downPos.x, curPos.x), 0f),
                                max(min(downPos.y, curPos.y), 0f),
                                min(max(downPos.x, curPos.x), sizeW),
                                min(max(downPos.y, curPos.y), sizeH)
                            )
                        }
                        9 -> run {
                            val r = cropRect.value ?: return@run
                            var left = r.left + dx
                            var top = r.top + dy
                            if (left < 0f) left = 0f
                            if (top < 0f) top = 0f
                            // Clamping shifts the rectangle instead of shrinking it. Example: left
                            // 150, width 40, image width 180, dx 20. Left becomes 170, and 170+40
                            // > 180 pulls it back to 140.
                            if (left + r.width() > sizeW) left = sizeW - r.width()
                            if (top + r.height() > sizeH) top = sizeH - r.height()
                            cropRect.value = RectF(left, top, left + r.width(), top + r.height())
                        }
                        else -> run {
                            val r = cropRect.value ?: return@run
                            var left = r.left
                            var top = r.top
                            var right = r.right
                            var bottom = r.bottom
                            when (dragMode) {
                                1 -> left += dx
                                2 -> right += dx
                                3 -> top += dy
                                4 -> bottom += dy
                                5 -> { left += dx; top += dy }
                                6 -> { right += dx; top += dy }
                                7 -> { left += dx; bottom += dy }
                                8 -> { right += dx; bottom += dy }
                            }
                            left = max(left, 0f)
                            top = max(top, 0f)
                            right = min(right, sizeW)
                            bottom = min(bottom, sizeH)
                            // A resize that would leave either side at 20 or less is dropped.
                            // Because prevPos still advances, that event's movement is never
                            // applied later.
                            if (right - left > minSize && bottom - top > minSize) {
                                cropRect.value = RectF(left, top, right, bottom)
                            }
                        }
                    }
                }

                prevPos = curPos
                change.consume()
            }
        }
    }

    companion object {
        /**
         * 检测触摸点是否在裁剪框边缘。
         *
         * @return 0=未触边, 1=左, 2=右, 3=上, 4=下, 5=左上, 6=右上, 7=左下, 8=右下
         */
        internal fun detectEdge(edgeThreshold: Float, pos: Offset, rect: RectF): Int {
            val nearLeft = abs(pos.x - rect.left) < edgeThreshold
            val nearRight = abs(pos.x - rect.right) < edgeThreshold
            val nearTop = abs(pos.y - rect.top) < edgeThreshold
            val nearBottom = abs(pos.y - rect.bottom) < edgeThreshold
            // These ranges widen the rectangle by the threshold, so a side only counts when the
            // press is level with it.
            val nearYRange = pos.y >= rect.top - edgeThreshold &&
                pos.y <= rect.bottom + edgeThreshold
            val nearXRange = pos.x >= rect.left - edgeThreshold &&
                pos.x <= rect.right + edgeThreshold
            // Corners are tested first. Example: threshold 40, rect (100,100,300,300). The point
            // (110,120) gives 5, and (110,200) gives 1.
            return when {
                nearLeft && nearTop -> 5
                nearRight && nearTop -> 6
                nearLeft && nearBottom -> 7
                nearRight && nearBottom -> 8
                nearLeft && nearYRange -> 1
                nearRight && nearYRange -> 2
                nearTop && nearXRange -> 3
                nearBottom && nearXRange -> 4
                else -> 0
            }
        }
    }
}
