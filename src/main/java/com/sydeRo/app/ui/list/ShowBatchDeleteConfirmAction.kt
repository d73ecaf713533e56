/*
 * Sets the supplied boolean state to true to show the batch delete confirmation dialog.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

/**
 * 多选工具栏中批量删除按钮的动作：把 showBatchDeleteConfirm 置为 true，
 * 以显示批量删除确认弹窗。
 */
internal class ShowBatchDeleteConfirmAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
