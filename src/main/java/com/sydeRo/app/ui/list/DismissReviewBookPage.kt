/*
 * Hides the review book page by setting its Compose flag to false when invoked.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissReviewBookPage(
    private val showReviewBookPage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showReviewBookPage.value = false
    }
}
