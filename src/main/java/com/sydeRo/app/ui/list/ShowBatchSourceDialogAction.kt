/*
 * Sets the supplied boolean state to true to open the batch source selection dialog.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

/**
 * 多选工具栏中打开批量来源选择弹窗的按钮动作：把 showBatchSourceDialog 置为 true。
 */
internal class ShowBatchSourceDialogAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
