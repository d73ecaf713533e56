/*
 * Plays a one-shot float-and-fade on two Animatables the caller supplies: both are reset, then a
 * rise and a fade run as concurrent coroutines, and the call returns once both end.
 */
package com.sydeRo.app.ui.camera

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Resets the floating text, then moves it up while it fades out halfway through.
 */
suspend fun runTextFadeSequence(
    floatTextOffsetY: Animatable<Float, AnimationVector1D>,
    floatTextAlpha: Animatable<Float, AnimationVector1D>
) {
    // Snapping first restarts from rest even if an earlier run left the text moved or hidden.
    floatTextOffsetY.snapTo(0f)
    floatTextAlpha.snapTo(1f)
    // coroutineScope keeps this function suspended until both launched children complete.
    coroutineScope {
        launch {
            floatTextOffsetY.animateTo(
                targetValue = -60f,
                animationSpec = tween(
                    durationMillis = 800,
                    delayMillis = 0,
                    easing = CubicBezierEasing(0.2f, 0.0f, 0.3f, 1.0f)
                )
            )
        }
        launch {
            // The fade starts at 400 ms and runs 400 ms, so it ends together with the 800 ms rise.
            delay(400)
            floatTextAlpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = 400,
                    delayMillis = 0,
                    easing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f)
                )
            )
        }
    }
}
