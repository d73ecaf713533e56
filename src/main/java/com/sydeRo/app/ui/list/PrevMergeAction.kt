/*
 * Starts a merge preview of the preceding image with the current one, closing the merge dialog
 * first.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

import kotlin.Pair

class PrevMergeAction(
    private val imagePaths: List<String>,
    private val currentIndex: Int,
    private val currentPath: String,
    private val showMergeDialog: MutableState<Boolean>,
    private val mergePreviewPaths: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        showMergeDialog.value = false
        // The earlier image comes first, so at index 2 the pair is (imagePaths[1], current).
        mergePreviewPaths.value = imagePaths[currentIndex - 1] to currentPath
    }

}
