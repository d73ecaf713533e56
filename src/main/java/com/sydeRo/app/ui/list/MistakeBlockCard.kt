/*
 * Builds the cards of the mistake list in Compose. A block takes its header and tint from its
 * first item's group, or that item's date when there is no group, then lays the items out three to
 * a row. Each card records its root bounds in the shared cardBounds map, and its selection lives
 * in the shared selectedItems list. Smaller pieces draw a search-result cell, a card's round badge
 * and footer, and saved erase strokes mapped through the same crop scaling as the picture, while
 * the last two members wrap a block and a bottom spacer as lazy-list item bodies.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import java.io.File

/** One display block of the list: a source (group) header or a date header, then cards three per row. */
@Composable
fun MistakeBlockCard(
    items: List<MistakeWithTag>,
    cardBounds: SnapshotStateMap<Long, RectF>,
    isMultiSelectMode: Boolean,
    selectedItems: SnapshotStateList<Long>,
    activationService: ActivationService,
    imageRefreshKey: Long,
    onSetMultiSelectMode: (Boolean) -> Unit,
    onImageClick: (MistakeWithTag) -> Unit,
    onChangeTag: (MistakeWithTag) -> Unit,
    onDelete: (MistakeWithTag) -> Unit
) {
    // Header and tint come from the first item alone, so the caller must pass items of one group
    // or date; an empty list gives no tint, an empty header and a count of zero.
    val group = items.firstOrNull()?.group
    // Spreads group ids round the colour wheel: id 5 gives 335 degrees, and id 6 gives 402 mod 360
    // = 42.
    val hue = group?.let { ((it.id * 67) % 360).toFloat() }
    // Grouped blocks get a pale tint of that hue (saturation 0.3, lightness 0.87); date blocks
    // stay transparent.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (hue != null) Color.hsl(hue, 0.3f, 0.87f) else Color.Transparent)
            .padding(3.dp)
    ) {
        Row(Modifier.padding(start = 2.dp, top = 2.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (hue != null) {
                // A darker, stronger swatch of the same hue marks the group beside its name.
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(Color.hsl(hue, 0.5f, 0.6f)))
                Spacer(Modifier.width(8.dp))
            }
            Text(group?.name ?: items.firstOrNull()?.mistake?.date.orEmpty(), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.width(6.dp))
            Text("${items.size} 题", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // chunked(3) splits seven items into rows of 3, 3 and 1, and the spacer goes only between
        // rows.
        items.chunked(3).forEachIndexed { rowIndex, row ->
            if (rowIndex > 0) Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { item ->
                    val id = item.mistake.id
                    // The bounds listener is remembered per map and id, so one instance is kept
                    // across recompositions and a new one is made only when either key changes.
                    Box(Modifier.weight(1f).onGloballyPositioned(remember(cardBounds, id) { GroupedCardBoundsListener(cardBounds, id) })) {
                        // isSelected is read from the snapshot list during composition, so adding
                        // or removing this id recomposes the card; a tap calls onImageClick before
                        // the event is reported.
                        MistakeCard(
                            mistakeWithTag = item,
                            onClick = { onImageClick(item); activationService.reportEvent("view_detail", "单题查看") },
                            onDelete = { onDelete(item) },
                            onChangeTag = { onChangeTag(item) },
                            onLongPress = GroupedEnterMultiSelectAction(onSetMultiSelectMode, selectedItems, id),
                            refreshKey = imageRefreshKey,
                            isMultiSelectMode = isMultiSelectMode,
                            isSelected = selectedItems.contains(id),
                            onToggleSelect = GroupedToggleSelectAction(id, selectedItems, onSetMultiSelectMode)
                        )
                    }
                }
                // Short rows keep the card width of full ones.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A search hit: the picture with its tag name underneath. */
@Composable
fun MistakeGridCell(item: MistakeWithTag, activationService: ActivationService, onClick: () -> Unit) {
    // aspectRatio 0.75 makes the height width / 0.75, so a 120 px wide cell is 160 px tall.
    Card(
        Modifier.fillMaxWidth().aspectRatio(0.75f).clickable {
            onClick()
            activationService.reportEvent("view_detail", "单题查看")
        },
        shape = RoundedCornerShape(6.dp)
    ) {
        Box(Modifier.fillMaxSize()) {
            // Loads the picture from its local file path and crops it to fill the cell.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(File(item.mistake.imagePath)).build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // Shows the tag name, or a fixed label when the item has no tag, on a 60% black strip
            // cut to one line.
            Text(
                item.tag?.name ?: "未分类",
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(4.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Text of the round badge. */
@Composable
fun MistakeCardRoundContent(mistakeWithTag: MistakeWithTag) {
    Text(
        "第${mistakeWithTag.mistake.round}轮",
        Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall
    )
}

/** Tag and date under the picture; tapping the tag changes it, except in multi-select. */
@Composable
fun MistakeCardFooter(mistakeWithTag: MistakeWithTag, isMultiSelectMode: Boolean, tagColor: Color?, onChangeTag: () -> Unit) {
    // In multi-select no clickable is added, so a footer tap does not start a tag change;
    // Modifier.then(Modifier) adds nothing.
    Row(
        Modifier.fillMaxWidth().then(if (isMultiSelectMode) Modifier else Modifier.clickable(onClick = onChangeTag))
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(tagColor ?: Color.Gray))
        Spacer(Modifier.width(4.dp))
        Text(
            mistakeWithTag.tag?.name ?: "未分类",
            Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // takeLast(5) keeps the last five characters, which for a yyyy-MM-dd string is MM-dd;
        // shorter strings are shown whole.
        Text(mistakeWithTag.mistake.date.takeLast(5), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws saved erase strokes over a card whose picture is shown with ContentScale.Crop: the
 * normalised points are mapped through the same scale and centring as the picture.
 */
fun mistakeCardStrokes(erasure: ErasureData, imgNaturalWidth: MutableIntState, imgNaturalHeight: MutableIntState): DrawScope.() -> Unit = {
    val w = imgNaturalWidth.intValue.toFloat()
    val h = imgNaturalHeight.intValue.toFloat()
    val s = maxOf(size.width / w, size.height / h)
    val dx = (size.width - w * s) / 2f
    val dy = (size.height - h * s) / 2f
    for (stroke in erasure.strokes) {
        // A line needs two points, so single-point strokes are skipped.
        if (stroke.points.size < 2) continue
        val path = Path()
        // The mapping matches ContentScale.Crop: the larger of the two ratios fills the card and
        // the overflow is centred. A 1000x1000 picture on a 300x400 card gives s = 0.4, dx = -50
        // and dy = 0, so point (0.5, 0.5) lands at (150, 200), the card's centre.
        stroke.points.forEachIndexed { i, (x, y) ->
            if (i == 0) path.moveTo(x * w * s + dx, y * h * s + dy) else path.lineTo(x * w * s + dx, y * h * s + dy)
        }
        // Stroke width is stored as a fraction of the picture width and scaled the same way: 0.02
        // in the example above gives 0.02 * 1000 * 0.4 = 8 px, painted white with round ends and
        // joins.
        drawPath(path, Color.White, style = Stroke(stroke.strokeWidth * w * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Lazy item content of one display block, drawn by MistakeGroupItem. */
internal fun DisplayBlockContent(
    blockGroup: MistakeGroup?,
    groupedItems: List<List<MistakeWithTag>>,
    groupItems: List<MistakeWithTag>,
    cardBounds: SnapshotStateMap<Long, RectF>,
    onDeleteMistake: (MistakeWithTag) -> Unit,
    changeTagItem: MutableState<MistakeWithTag?>,
    setMultiSelectMode: (Boolean) -> Unit,
    selectedItems: SnapshotStateList<Long>,
    isMultiSelectMode: Boolean,
    activationService: ActivationService,
    showImageViewer: MutableState<String?>,
    imageRefreshKey: MutableLongState
): @Composable LazyItemScope.() -> Unit = {
    MistakeGroupItem(
        blockGroup, groupedItems, groupItems, cardBounds, onDeleteMistake, changeTagItem,
        setMultiSelectMode, selectedItems, isMultiSelectMode, activationService, showImageViewer, imageRefreshKey
    )
}

/** Space after the last block, so the last row can scroll clear of the batch bar. */
internal val footerContent: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(80.dp)) }
