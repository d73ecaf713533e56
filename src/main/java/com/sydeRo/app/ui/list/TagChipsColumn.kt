/*
 * Renders each tag as a full-width rounded row inside a vertically scrolling column. The row for
 * the item's current tag gets a tint. Each row's color comes from the tag's stored color string.
 * The row contents are handed to TagChipContent along with the change callback and the shared
 * change-tag state.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag

internal class TagChipsColumn(
    private val tags: List<Tag>,
    private val item: MistakeWithTag,
    private val onChangeTag: (MistakeWithTag, Long) -> Unit,
    private val changeTagItem: MutableState<MistakeWithTag?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
        ) {
            // Rows follow the order of the tags list, and an empty list produces an empty column.
            tags.forEach { t ->
                val selected = item.mistake.tagId == t.id
                // Fall back to the theme's primary color when the stored color can't be parsed
                val tagColor = try {
                    Color(android.graphics.Color.parseColor(t.color))
                } catch (_: Exception) {
                    MaterialTheme.colorScheme.primary
                }
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp, horizontal = 0.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) tagColor.copy(alpha = 0.12f) else Color.Transparent,
                ) {
                    // Built and invoked on each recomposition, passing in the resolved color and
                    // the selection flag.
                    TagChipContent(onChangeTag, item, t, changeTagItem, tagColor, selected)()
                }
            }
        }
    }
}
