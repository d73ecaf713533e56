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
import com.sydeRo.app.ui.list.MistakeListScreen
import com.sydeRo.app.ui.tags.TagManageScreen

/**
 * Implements the NavHost builder function type, so one instance can be passed as the graph
 * builder. State holders are stored rather than values, so each destination reads .value during
 * its own composition and recomposes on change.
 */
internal class MainNavGraph(
    private val tagsState: State<List<Tag>>,
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val galleryNavLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val isListMultiSelectModeState: MutableState<Boolean>,
    private val mistakesState: State<List<MistakeWithTag>>,
    private val groupsState: State<List<MistakeGroup>>,
    private val startDateState: State<String?>,
    private val endDateState: State<String?>,
    private val selectedTagIdsState: State<Set<Long>>,
    private val isActivatedState: State<Boolean>,
    private val allNotificationsState: State<List<Notification>>,
    private val unreadCountState: State<Int>,
    private val notificationService: NotificationService
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navGraphBuilder: NavGraphBuilder) {
        // Route strings must match exactly the ones passed to navigate().
        navGraphBuilder.composable("camera") {
            CameraRoute(tagsState, viewModel, navController, galleryNavLauncher)
        }
        navGraphBuilder.composable("list") {
            // Keyed on Unit, so this runs once each time the list destination enters composition,
            // not on recomposition; returning to the list reloads notifications.
            LaunchedEffect(Unit) { viewModel.loadNotifications() }
            // These flows are collected only while the list destination is composed and its
            // lifecycle is at least STARTED.
            val allMistakesState = viewModel.allMistakes.collectAsStateWithLifecycle()
            val searchKeywordState = viewModel.searchKeyword.collectAsStateWithLifecycle()
            val searchResultsState = viewModel.searchResults.collectAsStateWithLifecycle()
            // Multi-select callbacks are cached per state holder so recompositions reuse them
            val onExitMultiSelect = remember(isListMultiSelectModeState) {
                { isListMultiSelectModeState.value = false }
            }
            // Sets the flag to the given value, so passing false also leaves multi-select mode.
            val onEnterMultiSelect = remember(isListMultiSelectModeState) {
                { enabled: Boolean -> isListMultiSelectModeState.value = enabled }
            }
            // onMistakeTitleChange receives (title, mistake) but the view model takes (mistake,
            // title), so the lambda swaps them. Notification read-state callbacks go to
            // notificationService rather than the view model.
            MistakeListScreen(
                mistakes = mistakesState.value,
                tags = tagsState.value,
                startDate = startDateState.value,
                endDate = endDateState.value,
                selectedTagIds = selectedTagIdsState.value,
                onSearchKeyword = { viewModel.updateSearchKeyword(it) },
                onSearchSubmit = { viewModel.search(it) },
                onTagSelected = { viewModel.toggleTagFilter(it) },
                onResetFilters = { viewModel.resetFilters() },
                onClearSelection = { viewModel.clearTagSelection() },
                onMistakeClick = { viewModel.selectMistake(it) },
                onMistakeGroupAssign = { mistake, groupId -> viewModel.assignMistakeToGroup(mistake, groupId) },
                onMistakeTagAssign = { mistake, tagId -> viewModel.updateMistakeTag(mistake, tagId) },
                onGroupCreate = { name, description -> viewModel.createGroup(name, description) },
                onMistakeTitleChange = { title, mistake -> viewModel.updateMistakeTitle(mistake, title) },
                onMistakeReorder = { from, to -> viewModel.reorderMistakes(from, to) },
                onMistakeMoveTo = { group, mistake -> viewModel.moveMistakeToGroup(group, mistake) },
                onGroupRename = { group, name -> viewModel.renameGroup(group, name) },
                groups = groupsState.value,
                onGroupDelete = { viewModel.deleteGroup(it) },
                onMistakeSelectionChange = { mistake, selected -> viewModel.setMistakeSelected(mistake, selected) },
                onMultiSelectAction = { action, mistakes -> viewModel.applyMultiSelectAction(action, mistakes) },
                allMistakes = allMistakesState.value,
                onExitMultiSelect = onExitMultiSelect,
                onEnterMultiSelect = onEnterMultiSelect,
                onNavigateBack = { navController.popBackStack() },
                onSearch = { keyword, mode -> viewModel.commitSearchKeyword(keyword, mode) },
                onSearchQueryChange = { viewModel.setSearchKeyword(it) },
                searchKeyword = searchKeywordState.value,
                searchResults = searchResultsState.value,
                isActivated = isActivatedState.value,
                onSearchCleared = { viewModel.clearSearch() },
                notifications = allNotificationsState.value,
                unreadCount = unreadCountState.value,
                onNotificationsCleared = { notificationService.markAllAsRead() },
                onNotificationAction = { notificationService.markAsRead(it) }
            )
        }
        navGraphBuilder.composable("tags") {
            TagManageScreen(
                tags = tagsState.value,
                onAddTag = { name, color -> viewModel.addTag(name, color) },
                onDeleteTag = { viewModel.deleteTag(it) },
                onUpdateTag = { viewModel.updateTag(it) },
                onNavigateBack = { navController.popBackStack() }
            )
        }
    }
}
