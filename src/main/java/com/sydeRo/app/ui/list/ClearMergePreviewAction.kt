/*
 * Resets the shared merge-preview pair to null, so no image pair is waiting to be previewed.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

import kotlin.Pair

class ClearMergePreviewAction(
    private val mergePreviewPaths: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        mergePreviewPaths.value = null
    }

}
