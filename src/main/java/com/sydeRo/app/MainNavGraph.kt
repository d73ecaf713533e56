/*
 * Registers the app's navigation destinations on a NavGraphBuilder: camera, list, tags and groups.
 * The class is itself a function on NavGraphBuilder, so an instance is passed where a nav-graph
 * builder block is expected and invoke runs once while the graph is built. Each destination reads
 * the constructor's State holders through .value inside its composable lambda, so the screen
 * recomposes when those states change. Screen callbacks forward to MainViewModel, except the
 * notification callbacks, which go to the nullable NotificationService. Back callbacks pop the
 * shared NavHostController.
 */
package com.sydeRo.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.notification.NotificationService
import com.sydeRo.app.ui.MainViewModel
import com.sydeRo.app.ui.groups.GroupManageScreen
import com.sydeRo.app.ui.list.MistakeListScreen
import com.sydeRo.app.ui.tags.TagManageScreen

/**
 * Holds state owned by the caller rather than creating it, so every destination reads and writes
 * the same holders. The multi-select flag therefore keeps its value after the list destination
 * leaves composition.
 */
internal class MainNavGraph(
    private val tagsState: State<List<Tag>>,
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val galleryNavLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val isListMultiSelectModeState: MutableState<Boolean>,
    private val mistakesState: State<List<MistakeWithTag>>,
    private val groupsState: State<List<MistakeGroup>>,
    private val startDateState: State<String>,
    private val endDateState: State<String>,
    private val selectedTagIdsState: State<Set<Long>>,
    private val isActivatedState: State<Boolean>,
    private val allNotificationsState: State<List<Notification>>,
    private val unreadCountState: State<Int>,
    private val notificationService: NotificationService?
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navGraphBuilder: NavGraphBuilder) {
        // The back-stack entry is handed on to CameraRoute, together with the tags state and the
        // gallery launcher. The launcher takes a String and returns a list of Uris.
        navGraphBuilder.composable("camera") {
            CameraRoute(it, tagsState, viewModel, navController, galleryNavLauncher)
        }
        navGraphBuilder.composable("list") {
            // Keyed on Unit, so this runs once each time the list destination enters composition,
            // not on recomposition; returning to the list reloads notifications and starts with an
            // empty search.
            LaunchedEffect(Unit) {
                // With a null notificationService, the safe call skips the fetch, and the search
                // keyword is still cleared.
                notificationService?.fetchNow()
                clearSearchKeyword(viewModel)
            }
            // These flows are collected only while the lifecycle is at least STARTED. Their values
            // are read below on each recomposition.
            val allMistakesState = viewModel.allMistakes.collectAsStateWithLifecycle()
            val searchKeywordState = viewModel.searchKeyword.collectAsStateWithLifecycle()
            val searchResultsState = viewModel.searchResults.collectAsStateWithLifecycle()
            // Multi-select callbacks are cached per state holder so recompositions reuse them
            val multiSelectMode = remember(isListMultiSelectModeState) {
                { isListMultiSelectModeState.value }
            }
            // Writes straight into the caller's MutableState, so the new mode is seen by whoever
            // else holds that state.
            val setMultiSelectMode = remember(isListMultiSelectModeState) {
                { enabled: Boolean -> isListMultiSelectModeState.value = enabled }
            }
            // Notification read marks and the unread snapshot go to notificationService rather
            // than the view model.
            MistakeListScreen(
                mistakes = mistakesState.value,
                tags = tagsState.value,
                startDate = startDateState.value,
                endDate = endDateState.value,
                selectedTagIds = selectedTagIdsState.value,
                onStartDateChange = { viewModel.setStartDate(it) },
                onEndDateChange = { viewModel.setEndDate(it) },
                onTagToggle = { viewModel.toggleTagSelection(it) },
                onTagClearAll = { viewModel.clearTagSelection() },
                onExportPdf = { viewModel.exportPdf() },
                onDeleteMistake = { viewModel.deleteMistake(it) },
                onChangeTag = { mistake, tagId -> viewModel.changeMistakeTag(mistake, tagId) },
                onSetSource = { mistake, groupId -> viewModel.changeMistakeGroup(mistake, groupId) },
                onCreateSource = addGroupHandler(viewModel),
                onCreateSourceAndLink = addGroupAndLinkHandler(viewModel),
                onCreateSourceAndLinkBatch = { name, items -> viewModel.addGroupAndLinkBatch(name, items) },
                onReuseSourceAndLink = { group, mistake -> viewModel.reuseGroupAndLink(group, mistake) },
                onReuseSourceAndLinkBatch = { group, items -> viewModel.reuseGroupAndLinkBatch(group, items) },
                groups = groupsState.value,
                onBatchDelete = { viewModel.batchDeleteMistakes(it) },
                onBatchChangeTag = { items, tagId -> viewModel.batchChangeMistakeTag(items, tagId) },
                onBatchSetSource = { items, groupId -> viewModel.batchChangeMistakeGroup(items, groupId) },
                allMistakes = allMistakesState.value,
                multiSelectModeState = multiSelectMode,
                setMultiSelectMode = setMultiSelectMode,
                onNavigateBack = { navController.popBackStack() },
                onUpdateNote = { path, note -> viewModel.updateSydeRo(path, note) },
                searchKeyword = searchKeywordState.value,
                onSearchKeywordChange = { viewModel.setSearchKeyword(it) },
                searchResults = searchResultsState.value,
                isActivated = isActivatedState.value,
                onShowActivation = { viewModel.showActivation() },
                notifications = allNotificationsState.value,
                unreadNotificationCount = unreadCountState.value,
                onEnterMessages = { notificationService?.markAllRead() },
                onUnreadSnapshot = { notificationService?.getUnreadIdsSnapshot() ?: emptySet() }
            )
        }
        // Reached from elsewhere in the graph, this destination navigates on to groups. Going back
        // from groups pops to this screen, and going back from here pops further.
        navGraphBuilder.composable("tags") {
            TagManageScreen(
                tags = tagsState.value,
                onAddTag = { name, color -> viewModel.addTag(name, color) },
                onDeleteTag = { viewModel.deleteTag(it) },
                onUpdateTag = { viewModel.updateTag(it) },
                onNavigateBack = { navController.popBackStack() },
                onManageGroups = { navController.navigate("groups") }
            )
        }
        // Tags-manage screen's navigate("groups") lands here, and onNavigateBack pops to whatever
        // lies beneath on the back stack.
        navGraphBuilder.composable("groups") {
            // addMistakesToGroup moves only mistakes of the filtered list, so that list is offered.
            GroupManageScreen(
                groups = groupsState.value,
                mistakes = mistakesState.value,
                onUpdateGroup = { viewModel.updateGroup(it) },
                onDeleteGroup = { viewModel.deleteGroup(it) },
                onAddMistakesToGroup = { groupId, ids -> viewModel.addMistakesToGroup(groupId, ids) },
                onRemoveMistakeFromGroup = { viewModel.removeMistakeFromGroup(it) },
                onNavigateBack = { navController.popBackStack() }
            )
        }
    }
}
