/*
 * Updates the shared photo counters and starts the success feedback when photos are added.
 * onAddSuccess raises the running total, records the latest batch size, then launches the badge
 * bounce and runTextFadeSequence as separate coroutines in the given scope, so the two animations
 * run at the same time rather than one after the other.
 */
package com.sydeRo.app.ui.camera

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows the badge and pops it in with a short overshoot-and-settle bounce.
private suspend fun addSuccessAnimation(
    badgeScale: Animatable<Float, AnimationVector1D>,
    badgeAlpha: Animatable<Float, AnimationVector1D>
) {
    // Snapping to half size first restarts the bounce from the same point on every call, because
    // snapTo stops any animation already running on that Animatable.
    badgeScale.snapTo(0.5f)
    badgeAlpha.snapTo(1f)
    // Each step is awaited in turn, so scale goes 0.5 → 1.3 → 0.9 → 1.1 → 1.0 over 200 + 120 + 100
    // + 80 = 500 ms.
    badgeScale.animateTo(1.3f, tween(200, easing = CubicBezierEasing(0.2f, 0.8f, 0.3f, 1f)))
    badgeScale.animateTo(0.9f, tween(120))
    badgeScale.animateTo(1.1f, tween(100))
    badgeScale.animateTo(1f, tween(80))
}

// Counts the added photos and plays the badge bounce and the floating "+N" text together.
internal fun onAddSuccess(
    scope: CoroutineScope,
    photoTakenCount: MutableIntState,
    lastAddedCount: MutableIntState,
    badgeScale: Animatable<Float, AnimationVector1D>,
    badgeAlpha: Animatable<Float, AnimationVector1D>,
    floatTextOffsetY: Animatable<Float, AnimationVector1D>,
    floatTextAlpha: Animatable<Float, AnimationVector1D>,
    count: Int
) {
    // The total accumulates while lastAddedCount is overwritten, so calls with 1 then 3 add 4 to
    // the total and leave lastAddedCount at 3.
    photoTakenCount.intValue += count
    lastAddedCount.intValue = count
    scope.launch { addSuccessAnimation(badgeScale, badgeAlpha) }
    scope.launch { runTextFadeSequence(floatTextOffsetY, floatTextAlpha) }
}
