/*
 * Draws a round progress badge that fills with animated water up to the given progress. One
 * infinite transition loops two phases from 0 to 360 degrees, over 2500 ms and 3200 ms, and the
 * clamped progress is eased over 600 ms. All three values are read inside the Canvas, so both wave
 * paths are rebuilt each frame. Drawing order is background disc, then the two wave layers clipped
 * to the circle, then the border ring on top.
 */
package com.sydeRo.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * 水波进度组件
 *
 * @param progress 进度值 0-1
 * @param modifier 修饰符
 * @param size 尺寸
 * @param waterColor 水波颜色
 * @param backgroundColor 背景颜色
 * @param borderColor 边框颜色
 */
@Composable
fun WaveProgress(
    progress: Float,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    waterColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
    borderColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
) {
    // The first phase jumps from 360 back to 0 on restart with no visible step, because sine has a
    // 360-degree period.
    val infiniteTransition = rememberInfiniteTransition(label = "wave")

    // 波浪动画相位
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(2500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wavePhase"
    )

    // 第二个波浪（更慢）
    val wavePhase2 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wavePhase2"
    )

    // 平滑进度变化
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(600, easing = FastOutSlowInEasing),
        label = "progress"
    )

    Canvas(modifier = modifier.size(size)) {
        // this.size is the DrawScope's pixel size, not the Dp parameter named size, which it
        // shadows.
        val canvasWidth = this.size.width
        val canvasHeight = this.size.height
        val centerX = canvasWidth / 2f
        val centerY = canvasHeight / 2f
        // The shorter side sets the radius so the circle fits, e.g. a 112x100 px canvas gives
        // radius 50.
        val radius = minOf(canvasWidth, canvasHeight) / 2f

        // 绘制背景圆
        drawCircle(
            color = backgroundColor,
            radius = radius,
            center = Offset(centerX, centerY)
        )

        // 创建圆形裁剪路径
        val clipPath = Path().apply {
            addOval(
                Rect(
                    centerX - radius,
                    centerY - radius,
                    centerX + radius,
                    centerY + radius
                )
            )
        }

        // 使用裁剪路径
        withTransform({
            // Intersect hides whatever the wave rectangles paint outside the disc, including
            // crests above the top when progress is near 1.
            clipPath(clipPath, ClipOp.Intersect)
        }) {
            // 计算水位高度（0%=空，100%=满）
            val waterLevel = canvasHeight * (1f - animatedProgress)

            // 波浪参数
            val waveAmplitude = radius * 0.04f
            // With radius 50 px the amplitudes are 2 px and 1.25 px, so the surface stays within
            // about 3.25 px of waterLevel.
            val waveAmplitude2 = radius * 0.025f
            // At width 100 px the main wave repeats every 80 px and the secondary every 60 px.
            val waveLength = canvasWidth * 0.8f
            val waveLength2 = canvasWidth * 0.6f

            // 绘制第一层波浪（主波浪）
            val waterPath = Path().apply {
                // Starting at the bottom-left and rising to the surface lets close() seal a shape
                // that fills everything below the wave.
                moveTo(0f, canvasHeight)
                lineTo(0f, waterLevel)

                // 正弦波路径
                var x = 0f
                while (x <= canvasWidth) {
                    // Phase plus x's fraction of a wavelength in degrees, then radians. Example:
                    // phase 90, x 40, wavelength 80 gives 270 degrees, sin -1, so y is one
                    // amplitude above waterLevel, since screen y grows downward.
                    val angle1 = (wavePhase + (x / waveLength * 360f)) * PI / 180f
                    // The extra 180 degrees starts the second component half a cycle out of step
                    // with the first.
                    val angle2 = (wavePhase2 + (x / waveLength2 * 360f) + 180f) * PI / 180f
                    val y = waterLevel +
                            sin(angle1).toFloat() * waveAmplitude +
                            sin(angle2).toFloat() * waveAmplitude2
                    lineTo(x, y)
                    x += 2f
                }

                lineTo(canvasWidth, canvasHeight)
                close()
            }
            drawPath(waterPath, waterColor)

            // 绘制第二层波浪（更浅的颜色，形成深度）
            val waterPath2 = Path().apply {
                moveTo(0f, canvasHeight)
                // The paler layer's baseline sits half a main amplitude lower than the first
                // layer's.
                lineTo(0f, waterLevel + waveAmplitude * 0.5f)

                var x = 0f
                while (x <= canvasWidth) {
                    // The 0.7 and 1.2 phase factors and the stretched wavelengths make this layer
                    // drift at a different speed and shape from the first.
                    val angle1 = (wavePhase * 0.7f + (x / (waveLength * 1.3f) * 360f) + 90f) * PI / 180f
                    val angle2 = (wavePhase2 * 1.2f + (x / (waveLength2 * 0.9f) * 360f)) * PI / 180f
                    val y = waterLevel + waveAmplitude * 0.5f +
                            sin(angle1).toFloat() * waveAmplitude * 0.7f +
                            sin(angle2).toFloat() * waveAmplitude2 * 0.5f
                    lineTo(x, y)
                    x += 2f
                }

                lineTo(canvasWidth, canvasHeight)
                close()
            }
            // Alpha is 40% of waterColor's, so the default 0.6 becomes 0.24, drawn over the first
            // layer.
            drawPath(waterPath2, waterColor.copy(alpha = waterColor.alpha * 0.4f))
        }

        // 绘制边框
        drawCircle(
            color = borderColor,
            radius = radius - 1f,
            center = Offset(centerX, centerY),
            style = Stroke(width = 2f)
        )
    }
}
