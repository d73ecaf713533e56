package com.sydeRo.app.export

import android.content.Context
import com.sydeRo.app.data.db.entities.MistakeWithTag

/** Exports the given mistakes to one PDF through PdfGenerator and returns its path. */
object PdfExporter {
    fun export(
        context: Context,
        items: List<MistakeWithTag>,
        startDate: String,
        endDate: String,
        applyErasure: Boolean
    ): String = PdfGenerator(context).generate(
        items,
        startDate,
        endDate,
        tagNames = items.mapNotNull { it.tag?.name }.distinct(),
        applyErasure = applyErasure
    )
}
