/*
 * Writes false to the review book page flag, exactly as DismissReviewBookPage does.
 */
package com.sydeRo.app.ui.list

import androidx.compose.runtime.MutableState

internal class DismissReviewBookPageFromScreen(
    private val showReviewBookPage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showReviewBookPage.value = false
    }
}
