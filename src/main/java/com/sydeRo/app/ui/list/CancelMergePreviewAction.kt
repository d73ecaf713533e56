/*
 * Dismisses the merge preview by setting the shared path pair back to null.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

import kotlin.Pair

class CancelMergePreviewAction(
    private val mergePreviewPaths: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        mergePreviewPaths.value = null
    }

}
