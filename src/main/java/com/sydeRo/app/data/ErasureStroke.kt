package com.sydeRo.app.data

/**
 * 单根擦除笔画
 * @param points 归一化坐标 (x, y)，范围 0~1
 * @param strokeWidth 笔画宽度，归一化（相对于图片宽度）
 */
data class ErasureStroke(
    val points: List<Pair<Float, Float>>,
    val strokeWidth: Float = 0.05f
)
