/*
 * Runs PdfGenerator on the given mistakes with the start and end strings and the erasure flag,
 * returning the string it produces.
 */
package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.export.PdfGenerator

internal class ExportPdfPath(
    private val model: MainViewModel,
    private val currentMistakes: List<MistakeWithTag>,
    private val start: String,
    private val end: String,
    private val applyErasure: Boolean
) {
    operator fun invoke(): String {
        return PdfGenerator(model.getApplication()).generate(currentMistakes, start, end, applyErasure = applyErasure)
    }
}
