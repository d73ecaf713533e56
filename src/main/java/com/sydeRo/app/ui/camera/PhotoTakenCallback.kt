/*
 * Receives the saved file path after a capture and passes it on with the tag id fixed at
 * construction. It then records one added photo through onAddSuccess, which updates the counters
 * and starts the badge and floating-text animations.
 */
package com.sydeRo.app.ui.camera

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState

import com.sydeRo.app.data.db.entities.Tag

import kotlinx.coroutines.CoroutineScope

internal class PhotoTakenCallback(
    private val onPhotoTaken: (String, Long) -> Unit,
    private val tag: Tag,
    private val scope: CoroutineScope,
    private val photoTakenCount: MutableIntState,
    private val lastAddedCount: MutableIntState,
    private val badgeScale: Animatable<Float, AnimationVector1D>,
    private val badgeAlpha: Animatable<Float, AnimationVector1D>,
    private val floatTextOffsetY: Animatable<Float, AnimationVector1D>,
    private val floatTextAlpha: Animatable<Float, AnimationVector1D>
) : (String) -> Unit {
    override fun invoke(filePath: String) {
        onPhotoTaken(filePath, tag.id)
        // The count is 1 because each invoke carries a single file path.
        onAddSuccess(scope, photoTakenCount, lastAddedCount, badgeScale, badgeAlpha, floatTextOffsetY, floatTextAlpha, 1)
    }
}
