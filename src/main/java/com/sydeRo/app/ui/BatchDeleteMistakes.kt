/*
 * Deletes each listed mistake's record and then its image file.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import java.io.File

internal class BatchDeleteMistakes(
    private val items: List<MistakeWithTag>,
    private val model: MainViewModel
) {
    suspend operator fun invoke() {
        for (item in items) {
            model.repository.deleteMistake(item.mistake)
            // Exceptions from removing the file are ignored, so later items are still deleted.
            try {
                File(item.mistake.imagePath).delete()
            } catch (_: Exception) {
            }
        }
    }
}
