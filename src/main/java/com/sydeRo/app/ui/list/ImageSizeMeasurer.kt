/*
 * Copies the laid-out size of the given coordinates into the shared imageSize state as floats,
 * which EdgeDragInputLoop uses as its clamping bounds.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * 图片尺寸测量器。
 *
 * 记录图片布局后的像素尺寸，
 * 用于限制裁剪框的拖拽范围。
 *
 * 通过构造函数持有 imageSize 状态引用。
 */
internal class ImageSizeMeasurer(
    private val imageSize: MutableState<Size>
) : (LayoutCoordinates) -> Unit {

    override fun invoke(coords: LayoutCoordinates) {
        imageSize.value = Size(
            coords.size.width.toFloat(),
            coords.size.height.toFloat()
        )
    }
}
