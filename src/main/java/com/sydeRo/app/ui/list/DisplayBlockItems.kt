/*
 * Fills a lazy column with one item per display block, then one footer item. Each block's cards
 * are split into rows of three. Those rows go to a DisplayBlockContent, which becomes the item's
 * content, along with the shared selection, tag-change, image-viewer and card-bounds state. This
 * class only builds keys and passes that state through. Because it implements the LazyListScope
 * function type, an instance can be passed directly as list content.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class DisplayBlockItems(
    private val displayBlocks: List<DisplayBlock>,
    private val cardBounds: SnapshotStateMap<Long, RectF>,
    private val onDeleteMistake: (MistakeWithTag) -> Unit,
    private val changeTagItem: androidx.compose.runtime.MutableState<MistakeWithTag?>,
    private val setMultiSelectMode: (Boolean) -> Unit,
    private val selectedItems: SnapshotStateList<Long>,
    private val isMultiSelectMode: Boolean,
    private val activationService: com.sydeRo.app.activation.ActivationService,
    private val showImageViewer: androidx.compose.runtime.MutableState<String?>,
    private val imageRefreshKey: androidx.compose.runtime.MutableLongState
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        for (block in displayBlocks) {
            val groupItems = block.items
            val groupId = block.groupId
            // The group comes from the block's first item, so an empty block passes null.
            val blockGroup = groupItems.firstOrNull()?.group
            // Cards are laid out three per row
            val groupedItems = groupItems.chunked(3)
            // Ungrouped blocks are keyed by their sort key instead of a group id
            val blockId = groupId ?: ("no_" + block.sortKey)
            lazyColumn.item(
                key = "block_$blockId",
                contentType = null,
                content = DisplayBlockContent(
                    blockGroup = blockGroup,
                    groupedItems = groupedItems,
                    groupItems = groupItems,
                    cardBounds = cardBounds,
                    onDeleteMistake = onDeleteMistake,
                    changeTagItem = changeTagItem,
                    setMultiSelectMode = setMultiSelectMode,
                    selectedItems = selectedItems,
                    isMultiSelectMode = isMultiSelectMode,
                    activationService = activationService,
                    showImageViewer = showImageViewer,
                    imageRefreshKey = imageRefreshKey
                )
            )
        }
        // The footer is added after the loop, so it is present even when there are no blocks.
        lazyColumn.item(
            key = "footer",
            contentType = null,
            content = footerContent
        )
    }
}
