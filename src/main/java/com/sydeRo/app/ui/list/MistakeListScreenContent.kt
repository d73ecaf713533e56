/*
 * Forwards the mistake list screen's data lists, filter values, state holders and callbacks,
 * unchanged and in the same order, into a MistakeListContent, then draws that object's Content
 * inside the caller's BoxScope. The function reads none of its parameters itself. The enclosing
 * screen owns the MutableState, snapshot list and snapshot map holders, and receives actions back
 * through the callbacks. Each batch callback takes a List of MistakeWithTag where its single-item
 * counterpart takes one MistakeWithTag. Both the batch and single source-linking pairs take either
 * a MistakeGroup or a String alongside the items.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import kotlinx.coroutines.CoroutineScope

// Content of the mistake list screen, drawn inside its app background with the state and
// callbacks of the enclosing screen: MistakeListContent draws it.
@Composable
internal fun BoxScope.MistakeListScreenContent(
    showBatchTagDialog: MutableState<Boolean>,
    groups: List<MistakeGroup>,
    showBatchSourceDialog: MutableState<Boolean>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    isMultiSelectMode: Boolean,
    tags: List<Tag>,
    searchKeyword: String,
    searchResults: List<MistakeWithTag>,
    mistakes: List<MistakeWithTag>,
    setMultiSelectMode: (Boolean) -> Unit,
    selectedItems: SnapshotStateList<Long>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onSearchKeywordChange: (String) -> Unit,
    showSearchResults: MutableState<Boolean>,
    isSearchFocused: MutableState<Boolean>,
    unreadNotificationCount: Int,
    coroutineScope: CoroutineScope,
    onUnreadSnapshot: suspend () -> Set<String>,
    onEnterMessages: () -> Unit,
    unreadSnapshot: MutableState<Set<String>>,
    showMessageList: MutableState<Boolean>,
    isBackingUp: MutableState<Boolean>,
    isExporting: MutableState<Boolean>,
    selectedTagIds: Set<Long>,
    startDate: String,
    endDate: String,
    isPickingStart: MutableState<Boolean>,
    onTagClearAll: () -> Unit,
    onTagToggle: (Long) -> Unit,
    activationService: ActivationService,
    showImageViewer: MutableState<String?>,
    dragProcessedIds: SnapshotStateList<Long>,
    cardBounds: SnapshotStateMap<Long, RectF>,
    onDeleteMistake: (MistakeWithTag) -> Unit,
    changeTagItem: MutableState<MistakeWithTag?>,
    imageRefreshKey: MutableLongState,
    listContext: Context,
    onBatchChangeTag: (List<MistakeWithTag>, Long) -> Unit,
    onReuseSourceAndLinkBatch: (MistakeGroup, List<MistakeWithTag>) -> Unit,
    onBatchSetSource: (List<MistakeWithTag>, Long?) -> Unit,
    onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit,
    onBatchDelete: (List<MistakeWithTag>) -> Unit,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    onUpdateNote: (String, String) -> Unit,
    sourceItem: MutableState<MistakeWithTag?>,
    onChangeTag: (MistakeWithTag, Long) -> Unit,
    onSetSource: (MistakeWithTag, Long?) -> Unit,
    onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit,
    onCreateSourceAndLink: (String, MistakeWithTag) -> Unit,
) {
    // Arguments are passed by position, so their order must match MistakeListContent's parameter
    // list exactly. Several share a type: the MutableState<Boolean> flags, the two CoroutineScope
    // values scope and coroutineScope, and the (String) -> Unit callbacks. Swapping two of these
    // would still compile but send state or actions to the wrong place. Inside with, Content()
    // resolves against the new MistakeListContent, while this function's BoxScope receiver also
    // stays in scope for the call. The construction is not wrapped in remember, so it runs again
    // on every recomposition of this function.
    with(
        MistakeListContent(
            showBatchTagDialog,
            groups,
            showBatchSourceDialog,
            showBatchDeleteConfirm,
            showDatePicker,
            isMultiSelectMode,
            tags,
            searchKeyword,
            searchResults,
            mistakes,
            setMultiSelectMode,
            selectedItems,
            scope,
            drawerState,
            onSearchKeywordChange,
            showSearchResults,
            isSearchFocused,
            unreadNotificationCount,
            coroutineScope,
            onUnreadSnapshot,
            onEnterMessages,
            unreadSnapshot,
            showMessageList,
            isBackingUp,
            isExporting,
            selectedTagIds,
            startDate,
            endDate,
            isPickingStart,
            onTagClearAll,
            onTagToggle,
            activationService,
            showImageViewer,
            dragProcessedIds,
            cardBounds,
            onDeleteMistake,
            changeTagItem,
            imageRefreshKey,
            listContext,
            onBatchChangeTag,
            onReuseSourceAndLinkBatch,
            onBatchSetSource,
            onCreateSourceAndLinkBatch,
            onBatchDelete,
            onStartDateChange,
            onEndDateChange,
            onUpdateNote,
            sourceItem,
            onChangeTag,
            onSetSource,
            onReuseSourceAndLink,
            onCreateSourceAndLink
        )
    ) { Content() }
}
