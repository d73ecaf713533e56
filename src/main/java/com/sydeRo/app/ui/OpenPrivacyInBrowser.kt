/*
 * Wraps a Context in a no-argument function that passes it to openPrivacyInBrowser.
 */
package com.sydeRo.app.ui

import android.content.Context

private class OpenPrivacyInBrowser(private val context: Context) : () -> Unit {
    override fun invoke() {
        openPrivacyInBrowser(context)
    }
}
