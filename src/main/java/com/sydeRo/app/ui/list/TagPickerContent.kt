/*
 * Lays out the tag picker as a small caption above a bordered, tinted panel with a capped height,
 * holding the scrolling tag rows of TagChipsColumn. All inputs pass through unchanged to
 * TagChipsColumn, which does the per-tag rendering.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag

internal class TagPickerContent(
    private val tags: List<Tag>,
    private val item: MistakeWithTag,
    private val onChangeTag: (MistakeWithTag, Long) -> Unit,
    private val changeTagItem: MutableState<MistakeWithTag?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            // The caption uses the on-surface-variant color so it reads as secondary text.
            Text(
                "选择新的分类",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Height is capped at 280dp, and because TagChipsColumn scrolls vertically, a longer
            // tag list scrolls inside this panel rather than stretching it.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
            ) {
                // Constructed and invoked inline, so its column is composed directly as this
                // Surface's content.
                TagChipsColumn(tags, item, onChangeTag, changeTagItem)()
            }
        }
    }
}
