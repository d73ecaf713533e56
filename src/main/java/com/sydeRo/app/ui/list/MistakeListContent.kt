/*
 * Renders the mistake list screen from the state and callbacks passed to MistakeListContent, and
 * writes back only through those MutableState holders and lambdas. Content stacks a top bar, an
 * optional progress bar and a tappable filter summary. Below them it shows either a three-column
 * search grid or a list of blocks, plus a batch action bar in multi-select mode. Mistakes are
 * grouped into blocks by source or, when they have no source, by day, and the same order is
 * rebuilt for the image viewer so paging follows the list. Dialogs are opened by setting shared
 * flags or nullable holders and are composed after the Column, so each appears only while its flag
 * is set or its holder is non-null.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.RectF
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 有来源的题按来源成块，无来源的题按日期成块；块按最新时间倒序
data class DisplayBlock(val sortKey: Long, val groupId: Long?, val items: List<MistakeWithTag>)

/** 错题列表页的主体内容：顶部栏、筛选摘要、搜索结果或错题列表、批量操作栏，以及各类对话框 */
class MistakeListContent(
    val showBatchTagDialog: MutableState<Boolean>,
    val groups: List<MistakeGroup>,
    val showBatchSourceDialog: MutableState<Boolean>,
    val showBatchDeleteConfirm: MutableState<Boolean>,
    val showDatePicker: MutableState<Boolean>,
    val isMultiSelectMode: Boolean,
    val tags: List<Tag>,
    val searchKeyword: String,
    val searchResults: List<MistakeWithTag>,
    val mistakes: List<MistakeWithTag>,
    val setMultiSelectMode: (Boolean) -> Unit,
    val selectedItems: SnapshotStateList<Long>,
    val scope: CoroutineScope,
    val drawerState: DrawerState,
    val onSearchKeywordChange: (String) -> Unit,
    val showSearchResults: MutableState<Boolean>,
    val isSearchFocused: MutableState<Boolean>,
    val unreadNotificationCount: Int,
    val coroutineScope: CoroutineScope,
    val onUnreadSnapshot: suspend () -> Set<String>,
    val onEnterMessages: () -> Unit,
    val unreadSnapshot: MutableState<Set<String>>,
    val showMessageList: MutableState<Boolean>,
    val isBackingUp: MutableState<Boolean>,
    val isExporting: MutableState<Boolean>,
    val selectedTagIds: Set<Long>,
    val startDate: String,
    val endDate: String,
    val isPickingStart: MutableState<Boolean>,
    val onTagClearAll: () -> Unit,
    val onTagToggle: (Long) -> Unit,
    val activationService: ActivationService,
    val showImageViewer: MutableState<String?>,
    val dragProcessedIds: SnapshotStateList<Long>,
    val cardBounds: SnapshotStateMap<Long, RectF>,
    val onDeleteMistake: (MistakeWithTag) -> Unit,
    val changeTagItem: MutableState<MistakeWithTag?>,
    val imageRefreshKey: MutableLongState,
    val listContext: Context,
    val onBatchChangeTag: (List<MistakeWithTag>, Long) -> Unit,
    val onReuseSourceAndLinkBatch: (MistakeGroup, List<MistakeWithTag>) -> Unit,
    val onBatchSetSource: (List<MistakeWithTag>, Long?) -> Unit,
    val onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit,
    val onBatchDelete: (List<MistakeWithTag>) -> Unit,
    val onStartDateChange: (String) -> Unit,
    val onEndDateChange: (String) -> Unit,
    val onUpdateNote: (String, String) -> Unit,
    val sourceItem: MutableState<MistakeWithTag?>,
    val onChangeTag: (MistakeWithTag, Long) -> Unit,
    val onSetSource: (MistakeWithTag, Long?) -> Unit,
    val onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit,
    val onCreateSourceAndLink: (String, MistakeWithTag) -> Unit
) {
    // Builds the whole screen on each composition. Only the remembered states below survive
    // between recompositions, so groupings and sort orders are recomputed whenever the passed
    // lists change. As a BoxScope extension it must be called inside a Box.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun BoxScope.Content() {
        // The Column holds the visible page; the dialogs after it are siblings in the BoxScope, so
        // they are not laid out inside the Column.
        Column(Modifier.fillMaxSize()) {
            // ── 顶部栏：多选标题或搜索框 ──
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = if (isMultiSelectMode) 4.dp else 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // In multi-select mode the menu and search field give way to a close button and a
                // live count of selectedItems. Closing both leaves the mode and empties the
                // selection, so the next multi-select starts from nothing.
                if (isMultiSelectMode) {
                    IconButton(onClick = { setMultiSelectMode(false); selectedItems.clear() }) { Icon(Icons.Default.Close, null) }
                    Text("已选 ${selectedItems.size} 题", Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
                } else {
                    // drawerState.open is a suspend call, so it runs in scope rather than directly
                    // in the click handler.
                    IconButton(onClick = { scope.launch { drawerState.open() } }) { Icon(Icons.Default.Menu, null) }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(8.dp))
                            // Weight gives the text field all the width left after the search icon
                            // and the optional clear button.
                            Box(modifier = Modifier.weight(1f)) {
                                // The placeholder is drawn in the same Box under the text field
                                // and only while the keyword is empty, so it disappears with the
                                // first typed character.
                                if (searchKeyword.isEmpty()) {
                                    Text("搜索题目…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                                }
                                // Every edit both forwards the keyword and sets showSearchResults,
                                // so typing after results were dismissed brings them back. Focus
                                // changes are mirrored into isSearchFocused.
                                BasicTextField(
                                    value = searchKeyword,
                                    onValueChange = { onSearchKeywordChange(it); showSearchResults.value = true },
                                    modifier = Modifier.fillMaxWidth().onFocusChanged { isSearchFocused.value = it.isFocused },
                                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                                    singleLine = true,
                                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                                )
                            }
                            if (searchKeyword.isNotEmpty()) {
                                // Clearing resets the keyword to empty and hides results in one
                                // click, which returns the page to the normal list.
                                IconButton(onClick = { onSearchKeywordChange(""); showSearchResults.value = false }, modifier = Modifier.size(20.dp)) {
                                    Icon(Icons.Default.Close, null)
                                }
                            }
                        }
                    }
                    // 消息入口与未读红点
                    Box {
                        // The unread set is fetched and stored before onEnterMessages runs and
                        // before the message list is shown, so the list gets the set as it was at
                        // the tap. All three steps run in order inside one coroutine.
                        IconButton(onClick = {
                            coroutineScope.launch {
                                unreadSnapshot.value = onUnreadSnapshot()
                                onEnterMessages()
                                showMessageList.value = true
                            }
                        }) { Icon(Icons.Default.Notifications, null) }
                        // The red dot carries no number; it shows for any positive
                        // unreadNotificationCount and is hidden at zero.
                        if (unreadNotificationCount > 0) {
                            Box(modifier = Modifier.size(8.dp).align(Alignment.TopEnd).offset(x = (-8).dp, y = 10.dp).background(Color.Red, RoundedCornerShape(50)))
                        }
                    }
                }
            }

            // Either flag shows the same indeterminate bar; nothing here tells backup and export
            // apart.
            if (isBackingUp.value || isExporting.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // Whether the filter panel is open is local UI state, remembered across recompositions
            // but not shared with the caller.
            val showFilter = remember { mutableStateOf(false) }
            // Names come in the order of tags, not the order of selection; selected ids that match
            // no tag add no name.
            val activeTagNames = tags.filter { selectedTagIds.contains(it.id) }.map { it.name }
            // The summary reads "start ~ end" and, when any names matched, appends them joined by
            // slashes, for example "start ~ end  ·  A/B".
            val filterSummary = buildString {
                append("$startDate ~ $endDate")
                if (activeTagNames.isNotEmpty()) {
                    append("  ·  " + activeTagNames.joinToString("/"))
                }
            }
            // ── 题数与筛选摘要，点击展开筛选面板 ──
            Row(
                Modifier.fillMaxWidth().clickable { showFilter.value = !showFilter.value }.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is the size of mistakes, not of the search hits.
                Text("共 ${mistakes.size} 题", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                // With no selected tags only the date range is shown, otherwise the built summary,
                // cut to one line with an ellipsis.
                Text(
                    if (selectedTagIds.isEmpty()) "$startDate ~ $endDate" else filterSummary,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                Icon(
                    if (showFilter.value) Icons.Default.ExpandLess else Icons.Default.FilterList,
                    "筛选",
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            if (showFilter.value) {
                Card(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Both date buttons open the same picker; isPickingStart is set first
                            // so the picker's confirm handler knows which bound to change.
                            TextButton(onClick = { isPickingStart.value = true; showDatePicker.value = true }) { Text(startDate) }
                            Text("~")
                            TextButton(onClick = { isPickingStart.value = false; showDatePicker.value = true }) { Text(endDate) }
                        }
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The first chip counts as selected exactly when no tag is selected,
                            // and clearing is left to onTagClearAll; each tag chip toggles its own
                            // id through onTagToggle.
                            FilterChip(selected = selectedTagIds.isEmpty(), onClick = onTagClearAll, label = { Text("全部") })
                            tags.forEach { tag ->
                                FilterChip(selected = tag.id in selectedTagIds, onClick = { onTagToggle(tag.id) }, label = { Text(tag.name) })
                            }
                        }
                    }
                }
            }

            // Results replace the list only while the flag is on and the keyword has a
            // non-whitespace character; a keyword of only spaces falls back to the normal list and
            // batch bar.
            if (showSearchResults.value && searchKeyword.isNotBlank()) {
                // ── 搜索结果 ──
                if (searchResults.isEmpty()) {
                    // weight(1f) gives the empty state exactly the height left below the bars
                    // above.
                    Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.SearchOff, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.outline)
                            Spacer(Modifier.height(8.dp))
                            Text("未找到相关题目", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(4.dp))
                            Text("试试搜索更短的关键词", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                } else {
                    Text(
                        "找到 ${searchResults.size} 道相关题目",
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // The focus manager is read during composition because the pointerInput block
                    // is not composable and cannot read CompositionLocals.
                    val searchGridFocusManager = LocalFocusManager.current
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize().weight(1f).padding(horizontal = 8.dp).pointerInput(Unit) {
                            // 触碰结果区域时收起键盘
                            awaitEachGesture {
                                // requireUnconsumed = false lets this handler see presses that
                                // grid cells already consumed, and since it consumes nothing
                                // itself, tapping a cell both hides the keyboard and still opens
                                // the image.
                                awaitFirstDown(requireUnconsumed = false)
                                searchGridFocusManager.clearFocus()
                            }
                        },
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Each cell opens the viewer on its image path. The viewer pages through
                        // the ordering built from mistakes, not from the search hits, so a hit
                        // whose path is not among mistakes opens at index 0.
                        items(searchResults.size) { index ->
                            val item = searchResults[index]
                            MistakeGridCell(item, activationService) { showImageViewer.value = item.mistake.imagePath }
                        }
                    }
                }
            } else {
                if (mistakes.isEmpty()) {
                    Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.PhotoLibrary, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.outline)
                            Spacer(Modifier.height(8.dp))
                            Text("暂无错题", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                } else {
                    // A DisplayBlock holds one card's items, a sortKey used only for ordering, and
                    // the source id, which is null for day blocks. Source blocks key on their
                    // newest createdAt and keep items oldest first. Day blocks key on their newest
                    // createdAt plus one and keep items newest first. The plus one breaks ties: a
                    // source block and a day block both last touched at 1000 get keys 1000 and
                    // 1001, so after the descending sort the day block comes first.
                    val displayBlocks = mutableListOf<DisplayBlock>()
                    // groupBy keeps null as its own key, which collects every item without a
                    // source.
                    val byGroup = mistakes.groupBy { it.mistake.groupId }
                    byGroup.filter { it.key != null }.forEach { (groupId, items) ->
                        val sorted = items.sortedBy { it.mistake.createdAt }
                        displayBlocks.add(DisplayBlock(sorted.maxOf { it.mistake.createdAt }, groupId, sorted))
                    }
                    val noSourceItems = byGroup[null] ?: emptyList()
                    // Day blocks group on the mistake's date field, so sourceless items with the
                    // same date share one block whatever their times.
                    noSourceItems.groupBy { it.mistake.date }.forEach { (_, dayItems) ->
                        val sorted = dayItems.sortedByDescending { it.mistake.createdAt }
                        displayBlocks.add(DisplayBlock(sorted.maxOf { it.mistake.createdAt } + 1L, null, sorted))
                    }
                    // One descending sort over both kinds interleaves source and day blocks by
                    // their newest item.
                    displayBlocks.sortByDescending { it.sortKey }

                    // These two floats are shared state: the offset reader on the list writes into
                    // them and the drag-select detector receives the same objects.
                    val listRootOffsetX = remember { mutableFloatStateOf(0f) }
                    val listRootOffsetY = remember { mutableFloatStateOf(0f) }
                    val listState = rememberLazyListState()
                    val searchFocusManager = LocalFocusManager.current
                    // Keyed on the scrolling flag, this runs at each start and stop of a scroll
                    // and clears focus only at the start, closing the keyboard while the list
                    // moves.
                    LaunchedEffect(listState.isScrollInProgress) {
                        if (listState.isScrollInProgress) searchFocusManager.clearFocus()
                    }
                    // Starts empty and stays so until the effect below finds a block with a date,
                    // so the scrollbar label can be blank at first.
                    val currentDate = remember { mutableStateOf("") }
                    // Only the count of distinct first-item dates is used. Zero hides the date
                    // scrollbar entirely.
                    val dateCount = remember(displayBlocks) {
                        displayBlocks.mapNotNull { it.items.firstOrNull()?.mistake?.date }.distinct().sorted().reversed()
                    }.size
                    // Each block is one lazy item, so the first visible item index is also an
                    // index into displayBlocks. The label takes that block's first item date; an
                    // out-of-range index or a missing date keeps the previous label.
                    LaunchedEffect(listState.firstVisibleItemIndex) {
                        displayBlocks.getOrNull(listState.firstVisibleItemIndex)?.items?.firstOrNull()?.mistake?.date?.let {
                            currentDate.value = it
                        }
                    }
                    // Viewport height in pixels, measured from the Box that hosts both list and
                    // scrollbar, sets the length of the thumb's track.
                    val viewportH = remember { mutableFloatStateOf(0f) }
                    Box(Modifier.fillMaxSize().weight(1f).onGloballyPositioned { viewportH.floatValue = it.size.height.toFloat() }) {
                        val listModifier = Modifier.fillMaxSize().onGloballyPositioned(ListRootOffsetReader(listRootOffsetX, listRootOffsetY))
                        // 多选模式下滑动连选. Keyed on the mode, so the detector restarts when it
                        // changes. It is only attached while multi-select is on.
                        val dragSelectModifier = if (isMultiSelectMode) {
                            // The detector works on the same dragProcessedIds, cardBounds, root
                            // offsets and selectedItems objects that the cards and list use, so
                            // its changes show up directly in the UI.
                            Modifier.pointerInput(isMultiSelectMode) {
                                detectDragSelect(dragProcessedIds, cardBounds, listRootOffsetX, listRootOffsetY, selectedItems, setMultiSelectMode)
                            }
                        } else {
                            Modifier
                        }
                        LazyColumn(
                            modifier = listModifier.then(dragSelectModifier),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Cards receive imageRefreshKey's current value, so any increment by
                            // the viewer callbacks recomposes them with a new key.
                            items(displayBlocks) { block ->
                                MistakeBlockCard(
                                    items = block.items,
                                    cardBounds = cardBounds,
                                    isMultiSelectMode = isMultiSelectMode,
                                    selectedItems = selectedItems,
                                    activationService = activationService,
                                    imageRefreshKey = imageRefreshKey.longValue,
                                    onSetMultiSelectMode = setMultiSelectMode,
                                    onImageClick = { showImageViewer.value = it.mistake.imagePath },
                                    onChangeTag = { changeTagItem.value = it },
                                    onDelete = onDeleteMistake
                                )
                            }
                        }

                        // isDragging switches the thumb from following the list to following the
                        // finger, and dragY holds its pixel position during a drag.
                        val isDragging = remember { mutableStateOf(false) }
                        val dragY = remember { mutableFloatStateOf(0f) }
                        // Target alpha is 1 while the list scrolls or the thumb is dragged,
                        // otherwise 0. The tween lasts 150 ms while scrolling, so the thumb fades
                        // in fast, and 600 ms afterwards, so it fades out slowly. Once alpha
                        // reaches 0 the thumb leaves composition.
                        val scrollbarAlpha = animateFloatAsState(
                            if (!listState.isScrollInProgress && !isDragging.value) 0f else 1f,
                            tween(if (listState.isScrollInProgress) 150 else 600)
                        )
                        // ── 右侧日期滚动条 ──
                        if (dateCount > 0 && scrollbarAlpha.value > 0f) {
                            // Sizes are converted to pixels because the measured height and the
                            // offset are in pixels.
                            val density = LocalDensity.current
                            val indicatorH = with(density) { 28.dp.toPx() }
                            val topPad = with(density) { 8.dp.toPx() }
                            val bottomPad = with(density) { 8.dp.toPx() }
                            // Clamping to 1 keeps the division defined, even though this branch
                            // only runs with blocks present.
                            val totalBlocks = displayBlocks.size.coerceAtLeast(1)
                            // maxY is the lowest top edge the thumb may take. Clamping it to
                            // topPad keeps the range from going negative when the viewport is
                            // shorter than the thumb plus padding.
                            val maxY = (viewportH.floatValue - indicatorH - bottomPad).coerceAtLeast(topPad)
                            // The thumb sits at the first visible block's share of all blocks,
                            // scaled onto the free track and shifted by topPad. With viewportH
                            // 1000 px, a 70 px thumb and 20 px pads, the track is 890 and maxY is
                            // 910; block 5 of 20 gives 0.25 × 890 + 20 = 242.5.
                            val scrollY = (listState.firstVisibleItemIndex.toFloat() / totalBlocks *
                                (viewportH.floatValue - indicatorH - topPad - bottomPad).coerceAtLeast(0f)).coerceIn(0f, maxY - topPad) + topPad
                            // During a drag the thumb follows dragY, clamped to the same limits as
                            // the scroll position.
                            val displayY = if (isDragging.value) dragY.floatValue.coerceIn(topPad, maxY) else scrollY
                            // The drag callbacks outlive this composition, so they read the latest
                            // thumb position and block count through these.
                            val latestScrollY = rememberUpdatedState(scrollY)
                            val latestTotalBlocks = rememberUpdatedState(totalBlocks)
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(end = 6.dp)
                                    .offset { IntOffset(0, displayY.roundToInt()) }
                                    .graphicsLayer { alpha = scrollbarAlpha.value }
                                    .pointerInput(viewportH.floatValue) {
                                        // The gesture restarts when the viewport height changes,
                                        // which refreshes the topPad and maxY captured here. The
                                        // changing scroll position and block count reach it only
                                        // through the updated-state holders above.
                                        detectVerticalDragGestures(
                                            onDragStart = { isDragging.value = true; dragY.floatValue = latestScrollY.value },
                                            onDragEnd = { isDragging.value = false },
                                            onDragCancel = { isDragging.value = false }
                                        ) { change, dragAmount ->
                                            change.consume()
                                            // Each delta moves dragY within topPad to maxY, so
                                            // dragging past either end pins the thumb.
                                            dragY.floatValue = (dragY.floatValue + dragAmount).coerceIn(topPad, maxY)
                                            val range = maxY - topPad
                                            // The thumb's fraction of the track maps onto block
                                            // indexes 0 to totalBlocks − 1. With topPad 20, maxY
                                            // 910 and dragY 465, the fraction is 445 / 890 = 0.5,
                                            // and with 20 blocks the target is round(9.5) = 10. A
                                            // zero range or a single block gives index 0.
                                            val fraction = if (range > 0f) (dragY.floatValue - topPad) / range else 0f
                                            val target = (fraction * (latestTotalBlocks.value - 1)).roundToInt()
                                            // Each drag event launches its own scrollToItem, so
                                            // the list jumps straight to the block without
                                            // animation.
                                            coroutineScope.launch { listState.scrollToItem(target) }
                                        }
                                    },
                                shape = RoundedCornerShape(6.dp),
                                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f),
                                shadowElevation = if (isDragging.value) 6.dp else 3.dp
                            ) {
                                // The label shows the first visible block's date, not the date
                                // under the finger; during a drag it changes as scrollToItem moves
                                // the list.
                                Text(currentDate.value, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
                // ── 多选批量操作栏 ──
                if (isMultiSelectMode) {
                    // This bar lives in the non-search branch, so search results hide it even in
                    // multi-select mode.
                    Surface(Modifier.fillMaxWidth(), tonalElevation = 6.dp, shadowElevation = 8.dp) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            // Every batch button first requires a non-empty selection and
                            // otherwise shows a short toast. The action objects are created on
                            // each click and invoked immediately.
                            TextButton(onClick = {
                                if (selectedItems.isEmpty()) Toast.makeText(listContext, "请先选择题目", Toast.LENGTH_SHORT).show()
                                else OpenBatchTagDialog(showBatchTagDialog)()
                            }) { Text("改标签") }
                            TextButton(onClick = {
                                if (selectedItems.isEmpty()) Toast.makeText(listContext, "请先选择题目", Toast.LENGTH_SHORT).show()
                                else ShowBatchSourceDialogAction(showBatchSourceDialog)()
                            }) { Text("设来源") }
                            // Unlike the other three buttons, this one opens no dialog; the action
                            // receives the full mistakes list, the selected ids and the mode
                            // setter.
                            TextButton(onClick = {
                                if (selectedItems.isEmpty()) Toast.makeText(listContext, "请先选择题目", Toast.LENGTH_SHORT).show()
                                else BatchSaveToAlbumAction(scope, mistakes, selectedItems, listContext, setMultiSelectMode)()
                            }) { Text("存相册") }
                            TextButton(onClick = {
                                if (selectedItems.isEmpty()) Toast.makeText(listContext, "请先选择题目", Toast.LENGTH_SHORT).show()
                                else ShowBatchDeleteConfirmAction(showBatchDeleteConfirm)()
                            }) { Text("删除") }
                        }
                    }
                }
            }
        }

        if (showBatchTagDialog.value) {
            // Only a non-null tag id is forwarded to onBatchChangeTag; a null id changes nothing
            // here.
            BatchTagDialog(mistakes, selectedItems, tags, showBatchTagDialog, setMultiSelectMode) { items, tagId -> tagId?.let { onBatchChangeTag(items, it) } }
        }

        if (showBatchSourceDialog.value) {
            // inputName is remembered inside the condition, so it leaves composition when the
            // dialog closes and the name field starts empty the next time.
            val inputName = remember { mutableStateOf("") }
            // Existing groups are offered newest first by createdAt; the unsorted list is passed
            // as well.
            val recentGroups = groups.sortedByDescending { it.createdAt }
            Dialog(
                onDismissRequest = { showBatchSourceDialog.value = false },
                properties = DialogProperties(decorFitsSystemWindows = false)
            ) {
                BatchSourceDialog(recentGroups, inputName, onReuseSourceAndLinkBatch, mistakes, selectedItems,
                    showBatchSourceDialog, setMultiSelectMode, onBatchSetSource, groups, onCreateSourceAndLinkBatch)
            }
        }

        if (showBatchDeleteConfirm.value) {
            // The prompt counts selectedItems at composition time, which is the selection the
            // confirm button acts on.
            AlertDialog(
                onDismissRequest = { showBatchDeleteConfirm.value = false },
                confirmButton = { BatchDeleteButton(onBatchDelete, mistakes, selectedItems, showBatchDeleteConfirm, setMultiSelectMode) },
                dismissButton = { BatchDeleteCancelButton(showBatchDeleteConfirm) },
                title = { Text("确认删除") },
                text = { Text("确定删除选中的 ${selectedItems.size} 道题目吗？") }
            )
        }

        if (showDatePicker.value) {
            // Created inside the condition, the picker state starts fresh with no preselected date
            // each time the dialog opens.
            val datePickerState = rememberDatePickerState()
            // Confirming without a picked date only closes the dialog. The picked millis are
            // formatted in UTC because the Material 3 picker reports dates as UTC midnight, and
            // formatting them in a zone behind UTC would give the previous day.
            DatePickerDialog(
                onDismissRequest = { showDatePicker.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        datePickerState.selectedDateMillis?.let { millis ->
                            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                                .format(Date(millis))
                            // isPickingStart was set by whichever date button opened the
                            // picker, and that decides which bound is updated.
                            if (isPickingStart.value) onStartDateChange(date) else onEndDateChange(date)
                        }
                        showDatePicker.value = false
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("取消") } }
            ) {
                DatePicker(state = datePickerState)
            }
        }

        // The viewer rebuilds the list's block order from the same mistakes, so paging visits
        // images in on-screen order, block by block.
        showImageViewer.value?.let { path ->
            val byGroup = mistakes.groupBy { it.mistake.groupId }
            val viewerBlocks = mutableListOf<ViewerBlock>()
            byGroup.filter { it.key != null }.forEach { (_, items) ->
                val sorted = items.sortedBy { it.mistake.createdAt }
                viewerBlocks.add(ViewerBlock(sorted.maxOf { it.mistake.createdAt }, sorted))
            }
            (byGroup[null] ?: emptyList()).groupBy { it.mistake.date }.forEach { (_, dayItems) ->
                val sorted = dayItems.sortedByDescending { it.mistake.createdAt }
                // The same plus-one tie-break as in the list keeps both orders identical.
                viewerBlocks.add(ViewerBlock(sorted.maxOf { it.mistake.createdAt } + 1L, sorted))
            }
            viewerBlocks.sortByDescending { it.sortKey }
            // Flattening yields one path per mistake, in display order.
            val allPaths = viewerBlocks.flatMap { it.items }.map { it.mistake.imagePath }
            // indexOf returns −1 for a path not among mistakes; clamping opens the viewer at the
            // first image instead.
            val initialIndex = allPaths.indexOf(path).coerceAtLeast(0)
            // Closing clears showImageViewer and bumps imageRefreshKey, and two other callbacks
            // also bump it so the list cards recompose with a new key. Delete and source each use
            // the first mistake with the given path. A source request sets sourceItem, which opens
            // the source dialog below. Notes are keyed by path, so when paths repeat the last note
            // wins.
            ImageViewerDialog(
                allPaths,
                initialIndex,
                { showImageViewer.value = null; imageRefreshKey.longValue++ },
                { imageRefreshKey.longValue++ },
                { p -> mistakes.firstOrNull { it.mistake.imagePath == p }?.let { onDeleteMistake(it) } },
                { p -> sourceItem.value = mistakes.firstOrNull { it.mistake.imagePath == p } },
                { _, _, _ -> imageRefreshKey.longValue++ },
                mistakes.associate { it.mistake.imagePath to it.mistake.note },
                onUpdateNote
            )
        }

        // One button per tag applies that tag through onChangeTag and closes. The confirm slot
        // holds only a cancel button.
        changeTagItem.value?.let { item ->
            AlertDialog(
                onDismissRequest = { changeTagItem.value = null },
                confirmButton = { TextButton(onClick = { changeTagItem.value = null }) { Text("取消") } },
                title = { Text("修改标签") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        tags.forEach { tag ->
                            TextButton(onClick = {
                                onChangeTag(item, tag.id)
                                changeTagItem.value = null
                            }) { Text(tag.name) }
                        }
                    }
                }
            )
        }

        // Shown when the viewer sets sourceItem. inputName is remembered inside this let, so it
        // resets once the holder is cleared and the dialog leaves composition.
        sourceItem.value?.let { item ->
            val inputName = remember { mutableStateOf("") }
            // Groups are offered newest first by createdAt, next to the unsorted list.
            val recentGroups = groups.sortedByDescending { it.createdAt }
            Dialog(
                onDismissRequest = { sourceItem.value = null },
                properties = DialogProperties(decorFitsSystemWindows = false)
            ) {
                MistakeSourceDialog(recentGroups, item, groups, sourceItem, inputName,
                    onSetSource, onCreateSourceAndLink, onReuseSourceAndLink)
            }
        }
    }
}
