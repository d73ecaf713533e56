/*
 * Shows up to two tappable rows that start a merge of the current image with a neighbour in
 * imagePaths. Each row appears only when its flag is set. A tap closes the merge dialog and stores
 * the ordered pair of paths in mergePreviewPaths for a preview to read. The caller decides the
 * flags, and the actions index imagePaths at currentIndex minus or plus one. So canMergePrev needs
 * currentIndex to be at least 1, and canMergeNext needs currentIndex + 1 to be below the list
 * size.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.Pair

class MergeButtons(
    private val canMergePrev: Boolean,
    private val canMergeNext: Boolean,
    private val imagePaths: List<String>,
    private val currentIndex: Int,
    private val currentPath: String,
    private val showMergeDialog: MutableState<Boolean>,
    private val mergePreviewPaths: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With both flags false the Column is empty and nothing is shown.
            if (canMergePrev) {
                // A new PrevMergeAction is built on each recomposition and captures the values
                // passed to this instance.
                Surface(
                    onClick = PrevMergeAction(
                        imagePaths,
                        currentIndex,
                        currentPath,
                        showMergeDialog,
                        mergePreviewPaths,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),

                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // The label reads "merge with the previous one".
                    Text("与上一张拼接", Modifier.padding(12.dp))
                }
            }
            if (canMergeNext) {
                // NextMergeAction takes currentPath first, unlike PrevMergeAction, so arguments
                // must follow each constructor's own order.
                Surface(
                    onClick = NextMergeAction(
                        currentPath,
                        imagePaths,
                        currentIndex,
                        showMergeDialog,
                        mergePreviewPaths,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),

                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text("与下一张拼接", Modifier.padding(12.dp))
                }
            }
        }
    }

}
