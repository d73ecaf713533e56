/*
 * Wraps the auto-mirrored back arrow, which flips in right-to-left layouts, in a button that only
 * calls onBack. The activation, message, debug and review-book pages all use it as their
 * navigation icon.
 */
package com.sydeRo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back arrow of the backup page's top bar. */
@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
