/*
 * Starts a merge preview of the current image with the following one, closing the merge dialog
 * first.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

import kotlin.Pair

class NextMergeAction(
    private val currentPath: String,
    private val imagePaths: List<String>,
    private val currentIndex: Int,
    private val showMergeDialog: MutableState<Boolean>,
    private val mergePreviewPaths: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        showMergeDialog.value = false
        // The current path comes first, so at index 2 the pair is (current, imagePaths[3]).
        mergePreviewPaths.value = currentPath to imagePaths[currentIndex + 1]
    }

}
