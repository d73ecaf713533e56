/*
 * Adapts a tap handler to a pointerInput block. invoke runs detectTapGestures on the given scope
 * and passes every tap position to a TapHandler built from the focus manager, dismiss callback and
 * the shared editing, crop, fullscreen, zoom, offset and note-focus states.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 图片指针点击输入处理块。
 *
 * 将单击事件交给 TapHandler 处理，
 * 通过构造函数接收所需的状态依赖，供 Compose pointerInput 作用域调用。
 */
internal class PointerTapInputBlock(
    private val focusManager: FocusManager,
    private val onDismiss: () -> Unit,
    private val isEditing: MutableState<Boolean>,
    private val cropRect: MutableState<RectF?>,
    private val isFullscreen: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val noteFocused: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // detectTapGestures keeps suspending while the scope is active, so one TapHandler instance
        // serves all taps for this invoke.
        scope.detectTapGestures(
            onTap = TapHandler(
                focusManager, onDismiss, isEditing, cropRect,
                isFullscreen, scale, offsetX, offsetY, noteFocused
            )
        )
    }
}
