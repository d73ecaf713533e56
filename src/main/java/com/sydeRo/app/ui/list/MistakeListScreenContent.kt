package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.sydeRo.app.activation.ActivationService
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

// Content lambda of the mistake list screen, drawn inside its app background.
// Holds the state and callbacks captured from the enclosing screen.
internal class MistakeListScreenContent(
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
    val onBatchSetSource: (List<MistakeWithTag>, Long) -> Unit,
    val onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit,
    val onBatchDelete: (List<MistakeWithTag>) -> Unit,
    val onStartDateChange: (String) -> Unit,
    val onEndDateChange: (String) -> Unit,
    val onUpdateNote: (String, String) -> Unit,
    val sourceItem: MutableState<MistakeWithTag?>,
    val onChangeTag: (MistakeWithTag, Long) -> Unit,
    val onSetSource: (MistakeWithTag, Long) -> Unit,
    val onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit,
    val onCreateSourceAndLink: (String, MistakeWithTag) -> Unit,
) : Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?> {
    // Untyped entry point required by Function3; arguments arrive as Any? and must be, in order,
    // the BoxScope the content is drawn in, the current Composer, and an integer. A mismatched
    // argument fails with ClassCastException, and a null one with NullPointerException, before any
    // content runs.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // The integer is read through Number and then toInt(), so any boxed numeric type is
        // accepted. Control passes to the typed overload taking BoxScope, Composer and Int.
        invoke(p1 as BoxScope, p2 as Composer, (p3 as Number).toInt())
        // The typed call produces nothing usable, so Unit is returned to satisfy the Any? result
        // that Function3 declares.
        return Unit
    }
}
