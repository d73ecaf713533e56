/*
 * Draws a screen background and lays caller content over it inside one full-size Box. When a
 * custom background file exists and the container's height is known, the image fills the top 28%
 * of the height. Two white gradient overlays fade it out: one inside the image area and one over
 * the whole container, which turns white just below the image. Otherwise the theme background
 * colour fills the Box. Content is drawn last, optionally under a colour scheme whose surface and
 * background are transparent.
 */
package com.sydeRo.app.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest

/**
 * 自定义背景包装器：内容在上、背景在下。
 * 自定义背景图只占顶部一部分，并通过渐变与下方的白色背景融合。
 */
@Composable
fun AppBackground(
    modifier: Modifier = Modifier,
    refreshKey: Long = 0,
    dimmed: Boolean = false,
    forceTransparentSurfaces: Boolean = false,
    content: @Composable (BoxScope) -> Unit
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Keyed on refreshKey, so the file check is skipped on ordinary recompositions; a newly set or
    // removed image only shows after the caller changes refreshKey.
    val hasBg = remember(refreshKey) {
        BackgroundImageManager.hasBackground(ctx)
    }
    // Read under the same key and used only to build the image cache key below.
    val modDate = remember(refreshKey) { BackgroundImageManager.getFile(ctx).lastModified() }
    
    // 背景透明度动画（变暗时淡化）
    val bgAlpha by animateFloatAsState(
        targetValue = if (dimmed) 0.15f else 1f,
        animationSpec = tween(300),
        label = "bgAlpha"
    )

    // 追踪容器总高度，用于计算背景高度
    var totalHeightPx by remember { mutableIntStateOf(0) }

    // Height starts at 0, so the first composition takes the else branch and shows the theme
    // colour. Once onSizeChanged stores the measured height, the image branch is composed.
    Box(modifier = modifier.fillMaxSize().onSizeChanged { totalHeightPx = it.height }, contentAlignment = Alignment.TopStart) {
        // 1. 绘制背景与渐变遮罩层 (底层)
        if (hasBg && totalHeightPx > 0) {
            // 背景图只占容器高度的 28%，并随 bgAlpha 淡化
            val bgHeightDp = with(density) { (totalHeightPx * 0.28f).toDp() }
            // Example: a 2000 px tall container gives a 560 px image area, converted to dp for
            // height(); alpha fades the image and its inner gradient to 0.15 when dimmed.
            Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(bgHeightDp)
                    .align(Alignment.TopCenter)
                    .alpha(bgAlpha),
                contentAlignment = Alignment.TopStart
            ) {
                // 缓存键带上文件修改时间，换图后不会命中旧缓存
                val cacheKey = "bg_$modDate"
                // Size.ORIGINAL asks Coil for the full-resolution image. The same memory and disk
                // key is used for the same modification time, so a replaced file gets a fresh key.
                val painter = rememberAsyncImagePainter(
                        model = ImageRequest.Builder(ctx)
                            .data(BackgroundImageManager.getFile(ctx))
                            .size(coil.size.Size.ORIGINAL)
                            .memoryCacheKey(cacheKey)
                            .diskCacheKey(cacheKey)
                            .build()
                )

                // Crop scales the image to cover the full width and the 28% height, clipping any
                // overflow.
                Image(
                    painter  = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // 背景向下淡出渐变（在 Image 层内部，不绘制到 Box 之外）
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(
                            0f to Color.White.copy(alpha = 0f),
                            0.30f to Color.White.copy(alpha = 0f),
                            0.50f to Color.White.copy(alpha = 0.1f),
                            0.70f to Color.White.copy(alpha = 0.35f),
                            0.85f to Color.White.copy(alpha = 0.7f),
                            1f to Color.White.copy(alpha = 0.95f)
                        ))
                )
            }
            
            // 背景图底部边缘融合渐变，融入下方的白色背景
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.27f to Color.Transparent,
                        0.30f to Color.White.copy(alpha = 0.98f),
                        0.35f to Color.White
                    ))
            )
            

        } else {
            // 没有自定义背景时，使用主题背景色
            Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        }

        // 2. 绘制内容层 - 保证在背景层之上；forceTransparentSurfaces 时内容的 surface/background 透明
        if (forceTransparentSurfaces) {
            // Only surface and background are made transparent, so content drawn with those scheme
            // colours lets the image show through. Typography and shapes are passed on from the
            // enclosing theme unchanged.
            MaterialTheme(
                colorScheme = MaterialTheme.colorScheme.copy(surface = Color.Transparent, background = Color.Transparent),
                typography = MaterialTheme.typography,
                shapes = MaterialTheme.shapes
            ) { content(this) }
        } else {
            // Content receives the outer BoxScope, so it can use align() relative to the full-size
            // container.
            content(this)
        }
    }
}
