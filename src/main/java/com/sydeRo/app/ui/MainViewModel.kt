/*
 * Holds the state of the main screen of an app that stores photographed mistakes with tags,
 * groups, notes and OCR text, and forwards user actions to the repository, the OCR service, the
 * activation service and the notification service taken from SydeRoApp. The UI reads StateFlows:
 * some come from repository queries, some are set directly by the methods, and the search and
 * filtered lists are derived from the keyword, date and tag-selection flows. Write methods launch
 * in viewModelScope and do not refresh any list themselves, so the lists change only when the
 * repository's flows emit again. Activation state decides whether more mistakes may be added and
 * is rechecked online at startup.
 */
package com.sydeRo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sydeRo.app.SydeRoApp
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.export.PdfExporter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException if the application is not SydeRoApp.
     */
    internal val repository = (application as SydeRoApp).repository
    private val ocrService = (application as SydeRoApp).ocrService
    internal val activationService = (application as SydeRoApp).activationService
    private val notificationService = (application as SydeRoApp).notificationService

    /**
     * Starts from the locally stored activation answer; the online check launched in init may
     * later overwrite it with false or true.
     */
    private val _isActivated = MutableStateFlow(activationService.isActivated())
    val isActivated: StateFlow<Boolean> = _isActivated.asStateFlow()

    private val _activationLoading = MutableStateFlow(false)
    val activationLoading: StateFlow<Boolean> = _activationLoading.asStateFlow()

    private val _activationError = MutableStateFlow<String?>(null)
    val activationError: StateFlow<String?> = _activationError.asStateFlow()

    private val _activationSuccess = MutableStateFlow<String?>(null)
    val activationSuccess: StateFlow<String?> = _activationSuccess.asStateFlow()

    private val _showActivationPage = MutableStateFlow(false)
    val showActivationPage: StateFlow<Boolean> = _showActivationPage.asStateFlow()

    private val _showLimitDialog = MutableStateFlow(false)
    val showLimitDialog: StateFlow<Boolean> = _showLimitDialog.asStateFlow()

    /**
     * Lazily starts each query on its first subscriber and keeps it running until the scope ends,
     * so .value is an empty list before anything collects it.
     */
    val tags = repository.getAllTags().stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val groups = repository.getAllGroups().stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val allMistakes = repository.getAllMistakes().stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    private val _startDate = MutableStateFlow("")
    val startDate: StateFlow<String> = _startDate.asStateFlow()

    private val _endDate = MutableStateFlow("")
    val endDate: StateFlow<String> = _endDate.asStateFlow()

    private val _selectedTagIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedTagIds: StateFlow<Set<Long>> = _selectedTagIds.asStateFlow()

    internal val _searchKeyword = MutableStateFlow("")
    val searchKeyword: StateFlow<String> = _searchKeyword.asStateFlow()

    /**
     * The 300 ms debounce means only the keyword held after a pause is queried, so typing "abc"
     * quickly runs one search for "abc". flatMapLatest cancels the previous query when a new
     * keyword arrives, and a blank keyword gives an empty list without touching the repository.
     */
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    val searchResults: StateFlow<List<MistakeWithTag>> = _searchKeyword
            .debounce(300)
            .flatMapLatest { keyword ->
                if (keyword.isBlank()) flowOf(emptyList())
                else repository.searchMistakesByOcr(keyword)
            }
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    /**
     * Sets the keyword that drives searchResults; a non-blank keyword is also reported to the
     * activation service in trimmed form.
     */
    fun setSearchKeyword(keyword: String) {
        _searchKeyword.value = keyword
        if (keyword.isNotBlank()) {
            activationService.reportEvent("search", "关键词:${keyword.trim()}")
            viewModelScope.launch {
                try {
                    withTimeout(4000) {
                        repository.searchMistakesByOcr(keyword).first()
                    }
                } catch (_: Exception) { }
            }
        }
    }

    /**
     * Taken directly from the OCR service, so progress of both the startup rebuild and
     * rebuildOcrIndex shows here.
     */
    val ocrRebuildProgress = ocrService.rebuildProgress

    /**
     * The date range is used only when both dates are non-blank; otherwise every mistake is
     * listed. With tags selected, a mistake whose tag is null is dropped, because null is never in
     * the set: for {3}, null in {3} is false. Changing any input cancels the running query and
     * starts a new one.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val filteredMistakes: StateFlow<List<MistakeWithTag>> = combine(_startDate, _endDate, _selectedTagIds) { start, end, tagIds ->
        Triple(start, end, tagIds)
    }.flatMapLatest { (start, end, tagIds) ->
        if (start.isNotBlank() && end.isNotBlank()) {
            repository.getMistakesByDateRange(start, end)
        } else {
            repository.getAllMistakes()
        }.map { mistakes ->
            if (tagIds.isEmpty()) mistakes
            else mistakes.filter { it.tag?.id in tagIds }
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * endDate is set at once, but startDate stays "" until the IO lookup finishes, so
     * filteredMistakes first lists all mistakes and then switches to the date-range query.
     */
    init {
        val today = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        _endDate.value = sdf.format(today.time)

        viewModelScope.launch(Dispatchers.IO) {
            val oldest = repository.getOldestMistakeDate()
            if (oldest != null) {
                _startDate.value = oldest
            } else {
                _startDate.value = sdf.format(today.time)
            }
        }

        // The provider reads the lazily shared flows at the moment it is called, so it reports
        // zero counts and an empty tag list if nothing has collected them yet.
        activationService.businessDataProvider = {
            mapOf(
                "mistake_count" to allMistakes.value.size,
                "tag_list" to tags.value.map { it.name },
                "tag_count" to tags.value.size,
                "group_count" to groups.value.size
            )
        }

        // Rebuilds the OCR index at startup only when at least one mistake has no OCR text yet.
        viewModelScope.launch(Dispatchers.IO) {
            val withoutOcr = repository.getMistakesWithoutOcr()
            if (withoutOcr.isNotEmpty()) {
                ocrService.rebuildIndex()
            }
        }

        viewModelScope.launch(Dispatchers.IO) {
            // The online check runs when the device already counts as activated or the service
            // asks for it, and its answer replaces the local flag, so an activated state can turn
            // false here.
            if (_isActivated.value || activationService.needsOnlineCheck()) {
                val verified = activationService.checkOnline()
                _isActivated.value = verified
            }
        }

        // Reads the first emission of each repository flow directly instead of the lazily shared
        // StateFlows, whose values could still be empty lists at this point.
        viewModelScope.launch(Dispatchers.IO) {
            val mistakes = repository.getAllMistakes().first()
            val tags = repository.getAllTags().first()
            val groups = repository.getAllGroups().first()
            activationService.checkin(
                mistakes.size,
                tags.map { it.name },
                groups.map { it.name },
                tags.size,
                groups.size
            )
        }
    }

    // Without activation, up to 200 mistakes may be added unless a saved code has expired
    fun canAddMistake(): Boolean {
        // Example with no activation and no saved code: 199 stored mistakes gives true and 200
        // gives false.
        if (_isActivated.value) return true
        if (activationService.getSavedCode() != null) return false
        // allMistakes.value is the empty initial list until its first emission; MainNavigation
        // collects it from the start, so the count is real by the time a photo can be added.
        return allMistakes.value.size < 200
    }

    /**
     * Returns true when it opened the limit dialog, so the caller knows to stop the add action.
     */
    fun showLimitDialogIfNeeded(): Boolean {
        return if (!canAddMistake()) {
            _showLimitDialog.value = true
            true
        } else false
    }

    fun dismissLimitDialog() {
        _showLimitDialog.value = false
    }

    /**
     * Clears earlier messages so a reopened activation page does not show the result of a previous
     * attempt.
     */
    fun showActivation() {
        _showActivationPage.value = true
        _activationError.value = null
        _activationSuccess.value = null
    }

    fun dismissActivation() {
        _showActivationPage.value = false
        _activationError.value = null
        _activationSuccess.value = null
    }

    /**
     * Loading is set to true before the service call and back to false after it returns, and both
     * messages are cleared first so only this attempt's message is shown. On success the limit
     * dialog is also closed, because the limit no longer applies.
     */
    fun activate(code: String) {
        viewModelScope.launch {
            _activationLoading.value = true
            _activationError.value = null
            _activationSuccess.value = null
            val result = activationService.activate(code)
            _activationLoading.value = false
            if (result.success) {
                _isActivated.value = true
                _showLimitDialog.value = false
                _activationSuccess.value = result.message
                notificationService.reportActivationSuccess()
            } else {
                _activationError.value = result.message
            }
        }
    }

    fun reportCameraCapture() {
        activationService.reportEvent("capture_photo", "拍照录入")
    }

    /**
     * Unlike the startup check, this rebuilds the index whether or not any mistake lacks OCR text.
     */
    fun rebuildOcrIndex() {
        ocrService.rebuildIndex()
    }

    fun addTag(name: String, color: String) {
        viewModelScope.launch {
            repository.insertTag(Tag(name = name, color = color))
        }
    }

    fun updateTag(tag: Tag) {
        viewModelScope.launch {
            repository.updateTag(tag)
        }
    }

    fun deleteTag(tag: Tag) {
        viewModelScope.launch {
            repository.deleteTag(tag)
        }
    }

    fun addGroup(name: String, description: String?) {
        viewModelScope.launch {
            repository.insertGroup(MistakeGroup(name = name, description = description))
        }
    }

    /**
     * The new group's generated id from insertGroup is written into the mistake, so the insert has
     * to finish before the update; the mistake starts at round 1.
     */
    fun addGroupAndLink(name: String, mistakeWithTag: MistakeWithTag) {
        viewModelScope.launch {
            val groupId = repository.insertGroup(
                MistakeGroup(name = name, description = null, updatedAt = System.currentTimeMillis())
            )
            repository.updateMistake(
                mistakeWithTag.mistake.copy(groupId = groupId, round = 1)
            )
        }
    }

    /**
     * Creates one group and moves every listed mistake into it with round 1; an empty list still
     * creates the group.
     */
    fun addGroupAndLinkBatch(name: String, items: List<MistakeWithTag>) {
        viewModelScope.launch {
            val groupId = repository.insertGroup(
                MistakeGroup(name = name, description = null, updatedAt = System.currentTimeMillis())
            )
            items.forEach { m ->
                repository.updateMistake(m.mistake.copy(groupId = groupId, round = 1))
            }
        }
    }

    /**
     * Uses the next round of an existing group: with currentRound 2, the mistake gets round 3 and
     * the group is saved with currentRound 3 and a fresh updatedAt. The mistake is updated before
     * the group.
     */
    fun reuseGroupAndLink(group: MistakeGroup, mistakeWithTag: MistakeWithTag) {
        viewModelScope.launch {
            val newRound = group.currentRound + 1
            repository.updateMistake(
                mistakeWithTag.mistake.copy(groupId = group.id, round = newRound)
            )
            repository.updateGroup(
                group.copy(currentRound = newRound, updatedAt = System.currentTimeMillis())
            )
        }
    }

    /**
     * All items share the same new round, and the group's round goes up only once for the whole
     * batch, not once per item.
     */
    fun reuseGroupAndLinkBatch(group: MistakeGroup, items: List<MistakeWithTag>) {
        viewModelScope.launch {
            val newRound = group.currentRound + 1
            items.forEach { m ->
                repository.updateMistake(
                    m.mistake.copy(groupId = group.id, round = newRound)
                )
            }
            repository.updateGroup(
                group.copy(currentRound = newRound, updatedAt = System.currentTimeMillis())
            )
        }
    }

    fun updateGroup(group: MistakeGroup) {
        viewModelScope.launch {
            repository.updateGroup(group)
        }
    }

    fun deleteGroup(group: MistakeGroup) {
        viewModelScope.launch {
            repository.deleteGroup(group)
        }
    }

    /**
     * Keeps the mistake's round as it is; a null id takes the mistake out of any group.
     */
    fun changeMistakeGroup(mistakeWithTag: MistakeWithTag, newGroupId: Long?) {
        viewModelScope.launch {
            repository.updateMistake(
                mistakeWithTag.mistake.copy(groupId = newGroupId)
            )
        }
    }

    /**
     * Ids are looked up only in the current filteredMistakes value, so a mistake hidden by the
     * date or tag filter is skipped silently. Mistakes get the group's current round without a new
     * round, and round 1 if the group is not in the loaded list, in which case the group's
     * updatedAt is not touched.
     */
    fun addMistakesToGroup(groupId: Long, mistakeIds: List<Long>) {
        viewModelScope.launch {
            val allItems = filteredMistakes.value
            val group = groups.value.find { it.id == groupId }
            val round = group?.currentRound ?: 1
            mistakeIds.forEach { id ->
                val item = allItems.find { it.mistake.id == id }
                if (item != null) {
                    repository.updateMistake(item.mistake.copy(groupId = groupId, round = round))
                }
            }
            if (group != null) {
                repository.updateGroup(group.copy(updatedAt = System.currentTimeMillis()))
            }
        }
    }

    fun removeMistakeFromGroup(mistakeWithTag: MistakeWithTag) {
        viewModelScope.launch {
            repository.updateMistake(
                mistakeWithTag.mistake.copy(groupId = null)
            )
        }
    }

    /**
     * The date string is fixed when the method is called, before the coroutine runs; the id
     * returned by the insert is passed to OCR so the text can later be saved for that row.
     */
    fun addMistake(imagePath: String, tagId: Long, groupId: Long? = null) {
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        viewModelScope.launch {
            val mistakeId = repository.insertMistake(
                Mistake(imagePath = imagePath, tagId = tagId, groupId = groupId, date = todayStr)
            )
            ocrService.enqueue(mistakeId, imagePath)
        }
    }

    /**
     * The database row is deleted first, then the image file; an error while deleting the file is
     * ignored and leaves the row deleted.
     */
    fun deleteMistake(mistakeWithTag: MistakeWithTag) {
        viewModelScope.launch {
            repository.deleteMistake(mistakeWithTag.mistake)
            try { File(mistakeWithTag.mistake.imagePath).delete() } catch (_: Exception) { }
        }
    }

    fun changeMistakeTag(mistakeWithTag: MistakeWithTag, newTagId: Long) {
        viewModelScope.launch {
            repository.updateMistake(
                mistakeWithTag.mistake.copy(tagId = newTagId)
            )
        }
    }

    /**
     * Finds the mistake by image path among the currently filtered items only and updates the
     * first match; if it is not in the filtered list, the note is not saved.
     */
    fun updateSydeRo(imagePath: String, note: String?) {
        viewModelScope.launch {
            val mistake = filteredMistakes.value.find { it.mistake.imagePath == imagePath }
            if (mistake != null) repository.updateMistake(mistake.mistake.copy(note = note))
        }
    }

    /**
     * Deletes row and file one item at a time, so a failure in the repository stops the remaining
     * items while earlier deletions stay done.
     */
    fun batchDeleteMistakes(items: List<MistakeWithTag>) {
        viewModelScope.launch {
            items.forEach { m ->
                repository.deleteMistake(m.mistake)
                try { File(m.mistake.imagePath).delete() } catch (_: Exception) {}
            }
        }
    }

    fun batchChangeMistakeTag(items: List<MistakeWithTag>, newTagId: Long) {
        viewModelScope.launch {
            items.forEach { m ->
                repository.updateMistake(m.mistake.copy(tagId = newTagId))
            }
        }
    }

    /**
     * Like changeMistakeGroup, rounds are left unchanged and null removes each item from its
     * group.
     */
    fun batchChangeMistakeGroup(items: List<MistakeWithTag>, newGroupId: Long?) {
        viewModelScope.launch {
            items.forEach { m ->
                repository.updateMistake(m.mistake.copy(groupId = newGroupId))
            }
        }
    }

    fun setStartDate(date: String) { _startDate.value = date }
    fun setEndDate(date: String) { _endDate.value = date }
    /**
     * Builds a new set instead of changing the current one, so the StateFlow gets a different
     * value and emits, which makes filteredMistakes recompute.
     */
    fun toggleTagSelection(tagId: Long) {
        val current = _selectedTagIds.value.toMutableSet()
        if (current.contains(tagId)) current.remove(tagId) else current.add(tagId)
        _selectedTagIds.value = current
    }
    fun clearTagSelection() { _selectedTagIds.value = emptySet() }

    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting.asStateFlow()

    private val _exportResult = MutableStateFlow<String?>(null)
    val exportResult: StateFlow<String?> = _exportResult.asStateFlow()

    /**
     * The flag is set before the coroutine starts, so a second call made before the export ends
     * returns at once. Items and dates are read once at the start, so later filter changes do not
     * affect the running export. The UI receives "NO_DATA", the exporter's result string, or
     * "ERROR: " plus the exception message, and the finally block always clears the flag.
     */
    fun exportPdf(applyErasure: Boolean = false) {
        if (_isExporting.value) return
        _isExporting.value = true
        viewModelScope.launch {
            try {
                val items = filteredMistakes.value
                val start = _startDate.value
                val end = _endDate.value
                if (items.isEmpty()) {
                    _exportResult.value = "NO_DATA"
                } else {
                    val result = withContext(Dispatchers.IO) {
                        PdfExporter.export(getApplication(), items, start, end, applyErasure)
                    }
                    _exportResult.value = result
                    activationService.reportEvent("export_pdf", "数量:${items.size} 日期:${start}~${end}")
                }
            } catch (e: Exception) {
                _exportResult.value = "ERROR: ${e.message}"
            } finally {
                _isExporting.value = false
            }
        }
    }

    /**
     * Clears the last export message so it is not shown again.
     */
    fun clearExportResult() {
        _exportResult.value = null
    }

    /**
     * These getters ask the activation service on every read, so their values stay current without
     * a StateFlow.
     */
    val activationType: String? get() = activationService.getActivationType()

    val expiresAt: Long? get() = activationService.getExpiresAt()

    /**
     * Follows the same order as canAddMistake but does not count mistakes, so it returns
     * "over_limit" whenever there is no activation and no saved code.
     */
    val limitReason: String get() = if (_isActivated.value) "ok"
        else if (activationService.getSavedCode() != null) "expired" else "over_limit"
}
