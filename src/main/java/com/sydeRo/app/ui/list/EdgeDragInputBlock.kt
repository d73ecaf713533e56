/*
 * Adapts EdgeDragInputLoop to a pointerInput block. It opens one awaitPointerEventScope on the
 * given scope and runs the loop there with a fixed edge threshold of 40, sharing the crop
 * rectangle and image size states.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 边缘拖拽输入处理块。
 *
 * 在 awaitPointerEventScope 中运行 EdgeDragInputLoop，边缘判定阈值为 40。
 *
 * 通过构造函数接收所需的状态依赖，供 Compose pointerInput 作用域调用。
 */
internal class EdgeDragInputBlock(
    private val cropRect: MutableState<RectF?>,
    private val imageSize: MutableState<Size>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        val edgeThreshold = 40f
        with(scope) {
            awaitPointerEventScope {
                with(EdgeDragInputLoop(cropRect, edgeThreshold, imageSize)) { invoke() }
            }
        }
    }
}
