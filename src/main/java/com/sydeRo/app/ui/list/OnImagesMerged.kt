package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableLongState
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class OnImagesMerged(
    private val mistakes: List<MistakeWithTag>,
    private val onDeleteMistake: (MistakeWithTag) -> Unit,
    private val imageRefreshKey: MutableLongState,
) : (String, String, String) -> Unit {
    override fun invoke(topPath: String, bottomPath: String, mergedPath: String) {
        // After merging, the mistake that owned the second image is removed
        val secondMistake = mistakes.firstOrNull {
            it.mistake.imagePath == bottomPath
        }
        // Only the first mistake with bottomPath is deleted; with no match nothing is.
        secondMistake?.let(onDeleteMistake)
        // Updated even without a match, so readers of the key refresh after every merge.
        imageRefreshKey.longValue = System.currentTimeMillis()
    }
}
