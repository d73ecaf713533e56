/*
 * Renders one group of mistake cards inside a lazy list. It shows an optional header with a colour
 * swatch, the group name and an item count, followed by rows of cards that the caller has already
 * split into rows. With a group, the rows share a background tinted by a hue derived from the
 * group id, and each row's corners are picked so the rows stack into one rounded block. Without a
 * group, rows get no background and plain 4dp gaps. Both branches build each card the same way:
 * its callbacks come from helper factories, most are remembered by their inputs, and every card's
 * layout position is passed to a callback built from the shared cardBounds map and the mistake id.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

/**
 * rows drives the layout and is treated as at most three cards per row, while groupItems is only
 * used for the header count, so the two lists must describe the same cards for the count to match.
 * A null group selects the ungrouped layout throughout.
 */
@Composable
fun LazyItemScope.MistakeGroupItem(group: MistakeGroup?, rows: List<List<MistakeWithTag>>, groupItems: List<MistakeWithTag>, cardBounds: SnapshotStateMap<Long, RectF>, onDeleteMistake: (MistakeWithTag) -> Unit, changeTagItem: MutableState<MistakeWithTag?>, setMultiSelectMode: (Boolean) -> Unit, selectedItems: SnapshotStateList<Long>, isMultiSelectMode: Boolean, activationService: ActivationService, showImageViewer: MutableState<String?>, imageRefreshKey: MutableLongState) {
    // Spreads groups around the colour wheel by multiplying the id by 67 and wrapping at 360
    // degrees: id 1 gives 67, id 2 gives 134, id 6 gives 402 mod 360 = 42. It is null exactly when
    // group is null, which is why the later non-null assertions sit only inside group != null
    // checks.
    val groupHue = group?.let { ((it.id * 67) % 360).toFloat() }
    val groupBgColor = if (group != null) Color.hsl(groupHue!!, 0.3f, 0.87f) else Color.Transparent
    val groupBorderColor = if (group != null) Color.hsl(groupHue!!, 0.35f, 0.82f) else Color.Transparent

    val configuration = LocalConfiguration.current
    // Integer division of the screen width minus 32dp, so a 360dp screen gives 328 / 3 = 109dp per
    // card. Every card gets this fixed width whatever the row holds, so a short row ends up
    // narrower than a full one.
    val itemWidth = ((configuration.screenWidthDp - 32) / 3).dp

    Column(
        modifier = Modifier
    ) {
        // 错题本标题
        if (group != null) {
            Row(
                modifier = Modifier.padding(start = 2.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The swatch uses the group hue with more saturation and less lightness than the
                // row background, so it stands out against the tinted block below it.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.hsl(groupHue!!, 0.5f, 0.6f))
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    group.name,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.width(6.dp))
                // Counts groupItems rather than the cards laid out in rows.
                Text(
                    "${groupItems.size} 题",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        if (group != null) {
            // 有分组：包在有圆角背景的容器里
            Column {
                rows.forEachIndexed { rowIndex, row ->
                    val isLastRow = rowIndex == rows.size - 1
                    // Three cards is a full row. Corner choices below depend on this, because a
                    // short row's background ends before the full width.
                    val isFullRow = row.size == 3
                    Row(
                        modifier = Modifier
                            .then(
                                Modifier.background(
                                    groupBgColor,
                                    // 首行圆上角，末行圆下角，中间行无圆角
                                    if (rows.size == 1) {
                                        // A single row is the whole block, so all four corners are
                                        // rounded.
                                        RoundedCornerShape(8.dp)
                                    } else {
                                        when (rowIndex) {
                                            // In a first row of several, the top corners are
                                            // always rounded. The bottom corners are rounded only
                                            // when this row holds fewer than three cards.
                                            0 -> RoundedCornerShape(
                                                topStart = 8.dp, topEnd = 8.dp,
                                                bottomStart = if (!isFullRow && rows.size != 1) 8.dp else 0.dp,
                                                bottomEnd = if (!isFullRow && rows.size != 1) 8.dp else 0.dp
                                            )
                                            else -> when (isLastRow) {
                                                // In a last row, bottomStart is always rounded, and
                                                // bottomEnd is rounded only when the row is full;
                                                // all other corners stay square. Middle rows are
                                                // square on every side so they join the rows above
                                                // and below.
                                                true -> RoundedCornerShape(
                                                    bottomStart = 8.dp, bottomEnd = if (isFullRow) 8.dp else 0.dp
                                                )
                                                else -> RoundedCornerShape(0.dp)
                                            }
                                        }
                                    }
                                )
                            )
                            .padding(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { item ->
                            val id = item.mistake.id
                            // Keyed on the map and the id, so the same callback instance survives
                            // recomposition and a new one is built only when the card's id or the
                            // map changes.
                            val onBounds = remember(cardBounds, id) { GroupedCardBoundsListener(cardBounds, id) }
                            Box(
                                modifier = Modifier
                                    .width(itemWidth)
                                    .onGloballyPositioned(onBounds),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Unlike the other card actions, this one is rebuilt on every
                                // recomposition of the card.
                                val onImageClick = GroupedReportDetailViewAction(item, activationService, showImageViewer)
                                val onDelete = remember(item, onDeleteMistake) { GroupedDeleteMistakeAction(onDeleteMistake, item) }
                                val onChangeTag = remember(item, changeTagItem) { GroupedChangeTagAction(item, changeTagItem) }
                                val onToggleSelect = remember(id, setMultiSelectMode, selectedItems) { GroupedToggleSelectAction(id, selectedItems, setMultiSelectMode) }
                                // Reading longValue here ties this scope to imageRefreshKey, so
                                // changing the key recomposes the cards and passes the new value
                                // as refreshKey.
                                val refreshKey = imageRefreshKey.longValue
                                // selectedItems is a snapshot list, so adding or removing an id
                                // recomposes this card with its new selected flag.
                                val isSelected = selectedItems.contains(id)
                                val onLongPress = remember(id, setMultiSelectMode, selectedItems) { GroupedEnterMultiSelectAction(setMultiSelectMode, selectedItems, id) }
                                MistakeCard(
                                    mistakeWithTag = item, onClick = onImageClick, onDelete = onDelete, onChangeTag = onChangeTag, onToggleSelect = onToggleSelect, refreshKey = refreshKey,
                                    isMultiSelectMode = isMultiSelectMode, isSelected = isSelected, onLongPress = onLongPress
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // 无分组：不需要背景圆角，行间留 4dp 间隔
            rows.forEachIndexed { rowIndex, row ->
                if (rowIndex > 0) {
                    // The spacer goes only before rows after the first, so n rows get n - 1 gaps.
                    Spacer(Modifier.height(4.dp))
                }
                // There is no background or padding here, unlike the grouped rows, so cards sit
                // flush with the column edges and only the 4dp spacing separates them.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { item ->
                        val id = item.mistake.id
                        val onBounds = remember(cardBounds, id) { UngroupedCardBoundsListener(cardBounds, id) }
                        Box(
                            modifier = Modifier
                                .width(itemWidth)
                                .onGloballyPositioned(onBounds),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Card wiring mirrors the grouped branch exactly, so a change to how
                            // cards are built must be made in both places to keep the two layouts
                            // consistent.
                            val onImageClick = UngroupedReportDetailViewAction(item, activationService, showImageViewer)
                            val onDelete = remember(item, onDeleteMistake) { UngroupedDeleteMistakeAction(onDeleteMistake, item) }
                            val onChangeTag = remember(item, changeTagItem) { UngroupedChangeTagAction(item, changeTagItem) }
                            val onToggleSelect = remember(id, setMultiSelectMode, selectedItems) { UngroupedToggleSelectAction(id, selectedItems, setMultiSelectMode) }
                            val refreshKey = imageRefreshKey.longValue
                            val isSelected = selectedItems.contains(id)
                            val onLongPress = remember(id, setMultiSelectMode, selectedItems) { UngroupedEnterMultiSelectAction(setMultiSelectMode, selectedItems, id) }
                            MistakeCard(
                                mistakeWithTag = item, onClick = onImageClick, onDelete = onDelete, onChangeTag = onChangeTag, onToggleSelect = onToggleSelect, refreshKey = refreshKey,
                                isMultiSelectMode = isMultiSelectMode, isSelected = isSelected, onLongPress = onLongPress
                            )
                        }
                    }
                }
            }
        }
    }
}
