/*
 * Handles a shutter press by checking its conditions in order before capturing. The camera must be
 * enabled, and canAdd must allow another photo, otherwise onLimitReached runs. A tag must also be
 * selected. Only then is takePhoto called, with a PhotoTakenCallback bound to that tag, which
 * later reports the file and plays the add-success feedback.
 */
package com.sydeRo.app.ui.camera

import android.content.Context

import androidx.camera.core.ImageCapture
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.sydeRo.app.data.db.entities.Tag

import kotlinx.coroutines.CoroutineScope

internal class CapturePhotoAction(
    private val canAdd: () -> Boolean,
    private val onLimitReached: () -> Unit,
    private val cameraEnabled: MutableState<Boolean>,
    private val selectedTag: MutableState<Tag?>,
    private val context: Context,
    private val imageCapture: ImageCapture,
    private val onPhotoTaken: (String, Long) -> Unit,
    private val scope: CoroutineScope,
    private val photoTakenCount: MutableIntState,
    private val lastAddedCount: MutableIntState,
    private val badgeScale: Animatable<Float, AnimationVector1D>,
    private val badgeAlpha: Animatable<Float, AnimationVector1D>,
    private val floatTextOffsetY: Animatable<Float, AnimationVector1D>,
    private val floatTextAlpha: Animatable<Float, AnimationVector1D>
) : () -> Unit {
    override fun invoke() {
        // A disabled camera returns silently before the limit check, so onLimitReached is never
        // raised while the camera is off.
        if (!cameraEnabled.value) return
        if (!canAdd()) {
            onLimitReached()
            return
        }
        // Copying the tag into a local fixes it at press time, so changing the selection before
        // the capture finishes does not change the id the callback reports.
        val tag = selectedTag.value
        if (tag != null) {
            takePhoto(context, imageCapture, PhotoTakenCallback(onPhotoTaken, tag, scope, photoTakenCount, lastAddedCount, badgeScale, badgeAlpha, floatTextOffsetY, floatTextAlpha))
        }
    }
}
