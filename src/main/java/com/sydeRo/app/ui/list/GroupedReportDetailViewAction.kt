/*
 * Zero-argument action that puts one mistake's image path into the viewer state and reports a
 * view_detail event.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class GroupedReportDetailViewAction(
    private val mistakeItem: MistakeWithTag,
    private val activationService: ActivationService,
    private val showImageViewer: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showImageViewer.value = mistakeItem.mistake.imagePath
        // The report runs on every invocation, so repeated taps send repeated events.
        activationService.reportEvent("view_detail", "单题查看")
    }
}
