package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableLongState
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class OnImagesMerged(
    private val mistakes: List<MistakeWithTag>,
    private val onDeleteMistake: (MistakeWithTag) -> Unit,
    private val imageRefreshKey: MutableLongState,
) : (String, String, String) -> Unit {
    override fun invoke(path1: String, path2: String, mergedPath: String) {
        // After merging, the mistake that owned the second image is removed
        val secondMistake = mistakes.firstOrNull {
            it.mistake.imagePath == path2
        }
        // Only the first mistake with path2 is deleted; with no match nothing is.
        secondMistake?.let(onDeleteMistake)
        // Updated even without a match, so readers of the key refresh after every merge.
        imageRefreshKey.longValue = System.currentTimeMillis()
    }
}
