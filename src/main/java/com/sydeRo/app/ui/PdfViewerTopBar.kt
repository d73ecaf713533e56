/*
 * Draws the dialog's header row: a close button, the title cut to one line with an ellipsis, a
 * page count shown only when pages exist, and a share button. The row is padded below the status
 * bar. The title's weight takes the free width, which pushes the count and share button to the
 * right edge.
 */
package com.sydeRo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun PdfViewerTopBar(
    title: String,
    pageCount: Int,
    onDismiss: () -> Unit,
    onShare: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .statusBarsPadding(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Closing calls the same callback the dialog uses for its dismiss requests.
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = "关闭")
        }
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // A zero count hides the label, which matches the failure screen where no pages exist.
        if (pageCount > 0) {
            Text(
                "${pageCount}页",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(end = 8.dp)
            )
        }
        // The share button always shows; with no pages, the dialog passes a callback that does
        // nothing.
        IconButton(onClick = onShare) {
            Icon(Icons.Default.Share, contentDescription = "分享")
        }
    }
}
