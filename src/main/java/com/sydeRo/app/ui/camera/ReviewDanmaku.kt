/*
 * Shows a stack of text bubbles that slide from beyond the right screen edge to past the left
 * edge, one row per text, each starting later and moving slower than the one before.
 * ReviewDanmakuGroup composes one SingleDanmaku per text and counts finished items in a shared
 * counter, calling onAllDone once that count reaches the list size. Each SingleDanmaku runs a
 * delayed linear animation on its own horizontal offset. A first tap pauses the bubble and a
 * second tap dismisses it. Completion is reported through onDone, guarded by an isDone flag.
 */
package com.sydeRo.app.ui.camera

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// ── 复习弹幕 ────────────────────────────────────────────────────────
// 从屏幕顶部向左滚动，类似弹幕。
// 单条：~7.5s 滚出屏幕。N 条：每条间隔 ~0.8s 发射，每条额外减速 ~0.7s。
// 点击暂停 → 再点一次消失。

@Composable
fun ReviewDanmakuGroup(
    texts: List<String>,
    visible: Boolean,
    onAllDone: () -> Unit,
) {
    // Returning early drops the remembered counter from composition, so hiding the group and
    // showing it again starts counting from zero.
    if (!visible || texts.isEmpty()) return

    val itemCount = texts.size
    // 全部完成计数
    val doneCount = remember(texts) { mutableIntStateOf(0) }

    // The effect re-runs after each completion because it is keyed on the count. For example, with
    // three texts, onAllDone fires when the third onDone raises the count to 3.
    LaunchedEffect(doneCount.intValue) {
        if (doneCount.intValue >= itemCount) onAllDone()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Keying by index ties each item's remembered animation state to its position in the list
        // across recompositions.
        texts.forEachIndexed { i, text ->
            key(i) {
                SingleDanmaku(
                    text = text,
                    index = i,
                    onDone = { doneCount.intValue++ },
                )
            }
        }
    }
}

@Composable
private fun SingleDanmaku(
    text: String,
    index: Int,
    onDone: () -> Unit,
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenW = configuration.screenWidthDp.dp
    val screenWPx = with(density) { screenW.toPx() }

    // 速度：basePace ms = 7500（7.5s穿过屏幕），每条多减速 (index * 700) ms
    val basePace = 7500
    val slowdownPerItem = 700L
    // For example, index 2 runs 7500 + 1400 = 8900 ms and launches 1600 ms after index 0.
    val duration = basePace + (index * slowdownPerItem).toInt()

    // 每条间隔发射：0.8s × index
    val delayMs = (index * 800).toLong()

    val isPaused = remember { mutableStateOf(false) }
    val isVisible = remember { mutableStateOf(false) }
    val isDone = remember { mutableStateOf(false) }

    // 水平位置：从屏幕右侧外进入 → 左侧外离开
    val startX = screenWPx
    // The full path is 1.8 screen widths. On a 1080 px wide screen, the bubble's left edge moves
    // from 1080 to -864, which is 1944 px.
    val endX = -screenWPx * 0.8f
    val offsetX = remember { Animatable(startX) }

    // 垂直位置：从顶部 45dp 开始，每条下移 40dp
    val startY = (45 + index * 40).dp

    // When a pause calls stop, animateTo ends by cancellation, so the completion check below is
    // reached only on an uninterrupted run.
    LaunchedEffect(Unit) {
        delay(delayMs)
        isVisible.value = true
        offsetX.animateTo(
            targetValue = endX,
            animationSpec = tween(durationMillis = duration, easing = LinearEasing),
        )
        if (!isDone.value) {
            isDone.value = true
            onDone()
        }
    }

    // 暂停时停止动画
    LaunchedEffect(isPaused.value) {
        if (isPaused.value) {
            // 暂停：停止当前动画
            offsetX.stop()
        } else {
            // 恢复：从当前位置继续动画到终点
            if (isVisible.value && !isDone.value && offsetX.value > endX) {
                val remainingDist = offsetX.value - endX
                // Scales the full duration by the fraction of distance left, with a floor of 500
                // ms. For example, 972 of 1944 px left with a duration of 7500 gives 3750 ms.
                val newDuration = (remainingDist / (startX - endX) * duration).toInt().coerceAtLeast(500)
                offsetX.animateTo(
                    targetValue = endX,
                    animationSpec = tween(durationMillis = newDuration, easing = LinearEasing),
                )
                if (!isDone.value) {
                    isDone.value = true
                    onDone()
                }
            }
        }
    }

    // Nothing is drawn before the launch delay has passed or after the item is done.
    if (!isVisible.value || isDone.value) return

    // 点击 → 暂停/消失
    val interactionSource = remember { MutableInteractionSource() }

    // Each row sits 40 dp below the previous one, so index 1 is padded 85 dp from the top.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = startY),
    ) {
        // Reading offsetX inside the offset lambda applies it during layout, so animation frames
        // move the bubble without recomposing its text.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.toInt(), 0) }
                .background(
                    Color.Black.copy(alpha = 0.35f),
                    RoundedCornerShape(16.dp),
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, // 去掉点击水波纹
                    onClick = {
                        if (isPaused.value) {
                            // 再次点击 → 消失
                            isDone.value = true
                            // A second tap marks the item done and counts it at once, which
                            // removes the bubble at the next composition.
                            onDone()
                        } else {
                            // 第一次点击 → 暂停
                            isPaused.value = true
                        }
                    },
                )
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            // Limiting the text to one line keeps each bubble a single line tall, however long the
            // text is.
            Text(
                text = text,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
    }
}
