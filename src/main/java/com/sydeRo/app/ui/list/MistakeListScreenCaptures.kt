/*
 * Bundles the list screen's state holders, flags, lists and callbacks into one object built from
 * constructor parameters, and adds companion helpers that read or write one Compose state holder
 * passed in by the caller. The helpers keep no state of their own. Each read/write pair takes a
 * holder of the same type, so the caller decides which screen value is touched. Writes go into
 * Compose snapshot state, so composables that read that holder are scheduled to recompose. Float
 * values go through MutableFloatState.floatValue rather than value, which avoids boxing the Float.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import kotlinx.coroutines.CoroutineScope

// State the list screen hands to its content, with the accessors the content uses on it.
@Suppress("UNCHECKED_CAST", "NOTHING_TO_INLINE")
private class MistakeListScreenCaptures(
    private val showBatchTagDialog: MutableState<Boolean>,
    private val groups: List<MistakeGroup>,
    private val showBatchSourceDialog: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showDatePicker: MutableState<Boolean>,
    private val isMultiSelectMode: Boolean,
    private val tags: List<Tag>,
    private val searchKeyword: String,
    private val searchResults: List<MistakeWithTag>,
    private val mistakes: List<MistakeWithTag>,
    private val setMultiSelectMode: (Boolean) -> Unit,
    private val selectedItems: SnapshotStateList<Long>,
    private val scope: CoroutineScope,
    private val drawerState: androidx.compose.material3.DrawerState,
    private val onSearchKeywordChange: (String) -> Unit,
    private val showSearchResults: MutableState<Boolean>,
    private val isSearchFocused: MutableState<Boolean>,
    private val unreadNotificationCount: Int,
    private val coroutineScope: CoroutineScope,
    private val onUnreadSnapshot: suspend () -> Set<String>,
    private val onEnterMessages: () -> Unit,
    private val unreadSnapshot: MutableState<Set<String>>,
    private val showMessageList: MutableState<Boolean>,
    private val isBackingUp: MutableState<Boolean>,
    private val isExporting: MutableState<Boolean>,
    private val selectedTagIds: Set<Long>,
    private val startDate: String,
    private val endDate: String,
    private val isPickingStart: MutableState<Boolean>,
    private val onTagClearAll: () -> Unit,
    private val onTagToggle: (Long) -> Unit,
    private val activationService: com.sydeRo.app.activation.ActivationService,
    private val showImageViewer: MutableState<String?>,
    private val dragProcessedIds: SnapshotStateList<Long>,
    private val cardBounds: androidx.compose.runtime.snapshots.SnapshotStateMap<Long, RectF>,
    private val onDeleteMistake: (MistakeWithTag) -> Unit,
    private val changeTagItem: MutableState<MistakeWithTag?>,
    private val imageRefreshKey: androidx.compose.runtime.MutableLongState,
    private val listContext: Context,
    private val onBatchChangeTag: (List<MistakeWithTag>, Long) -> Unit,
    private val onReuseSourceAndLinkBatch: (MistakeGroup, List<MistakeWithTag>) -> Unit,
    private val onBatchSetSource: (List<MistakeWithTag>, Long?) -> Unit,
    private val onCreateSourceAndLinkBatch: (String, List<MistakeWithTag>) -> Unit,
    private val onBatchDelete: (List<MistakeWithTag>) -> Unit,
    private val onStartDateChange: (String) -> Unit,
    private val onEndDateChange: (String) -> Unit,
    private val onUpdateNote: (String, String) -> Unit,
    private val sourceItem: MutableState<MistakeWithTag?>,
    private val onChangeTag: (MistakeWithTag, Long) -> Unit,
    private val onSetSource: (MistakeWithTag, Long?) -> Unit,
    private val onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit,
    private val onCreateSourceAndLink: (String, MistakeWithTag) -> Unit,
) {

    // The companion is private, so these helpers can be called only inside this class. Because
    // they are inline, each call is replaced by the plain property access at the call site.
    private companion object {
        private inline fun readShowFilter(showFilter: MutableState<Boolean>): Boolean = showFilter.value

        /**
         * The value goes straight into the holder with no check, so the last caller to write wins.
         */
        private inline fun writeShowFilter(showFilter: MutableState<Boolean>, value: Boolean) {
            showFilter.value = value
        }

        /**
         * The X and Y offsets live in two separate holders, so moving the list root along both
         * axes takes one call to each write helper.
         */
        private inline fun readListRootOffsetX(listRootOffsetX: MutableFloatState): Float = listRootOffsetX.floatValue

        private inline fun writeListRootOffsetX(listRootOffsetX: MutableFloatState, value: Float) {
            listRootOffsetX.floatValue = value
        }

        private inline fun readListRootOffsetY(listRootOffsetY: MutableFloatState): Float = listRootOffsetY.floatValue

        private inline fun writeListRootOffsetY(listRootOffsetY: MutableFloatState, value: Float) {
            listRootOffsetY.floatValue = value
        }

        /**
         * The date is held as a String, so any format check has to happen before writeCurrentDate.
         * The helper stores whatever text it is given, empty strings included.
         */
        private inline fun readCurrentDate(currentDate: MutableState<String>): String = currentDate.value

        private inline fun writeCurrentDate(currentDate: MutableState<String>, value: String) {
            currentDate.value = value
        }

        /**
         * Viewport height is a plain Float with no bound applied here, so zero or negative values
         * are stored as given.
         */
        private inline fun readViewportH(viewportH: MutableFloatState): Float = viewportH.floatValue

        private inline fun writeViewportH(viewportH: MutableFloatState, value: Float) {
            viewportH.floatValue = value
        }

        /**
         * isDragging and dragY are separate holders, so starting or ending a drag needs a write to
         * each. For example, setting isDragging to false leaves dragY at its last value until
         * writeDragY is called.
         */
        private inline fun readIsDragging(isDragging: MutableState<Boolean>): Boolean = isDragging.value

        private inline fun writeIsDragging(isDragging: MutableState<Boolean>, value: Boolean) {
            isDragging.value = value
        }

        private inline fun readDragY(dragY: MutableFloatState): Float = dragY.floatValue

        private inline fun writeDragY(dragY: MutableFloatState, value: Float) {
            dragY.floatValue = value
        }

        /**
         * Read-only accessor with no matching write. The state is typed State<Float> and yields the
         * scrollbar's alpha. Its value is fed from whatever
         * produces that State, never set through this class.
         */
        private inline fun readScrollbarAlpha(scrollbarAlpha: androidx.compose.runtime.State<Float>): Float = scrollbarAlpha.value

        /**
         * readInputName and readSourceInputName have the same body and parameter type. Which text
         * field they serve depends only on the holder passed in, so passing the wrong holder still
         * compiles.
         */
        private inline fun readInputName(inputName: MutableState<String>): String = inputName.value

        private inline fun writeInputName(inputName: MutableState<String>, value: String) {
            inputName.value = value
        }

        private inline fun readSourceInputName(inputName: MutableState<String>): String = inputName.value

        /**
         * Like writeInputName, this replaces the whole text rather than appending to it. A caller
         * that builds the name keystroke by keystroke must pass the full new string each time.
         */
        private inline fun writeSourceInputName(inputName: MutableState<String>, value: String) {
            inputName.value = value
        }
    }
}
