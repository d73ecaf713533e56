/*
 * Renders one group row: takes the group at the given index, counts the mistakes whose groupId
 * equals its id, and passes both to GroupCard.
 */
package com.sydeRo.app.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class GroupItemContent(
    private val items: List<MistakeGroup>,
    private val mistakes: List<MistakeWithTag>,
    private val editingGroupState: MutableState<MistakeGroup?>,
    private val onDeleteGroup: (MistakeGroup) -> Unit,
    private val addingToGroupState: MutableState<MistakeGroup?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The mistake count is recomputed by scanning the whole list on every call.
        val group: MistakeGroup = items[index]
        // Number of mistakes assigned to this group
        val mistakeCount: Int = mistakes.filter { item: MistakeWithTag ->
            item.mistake.groupId == group.id
        }.size
        // The three lambdas set editingGroupState to this group, call onDeleteGroup with it, or
        // set addingToGroupState to it.
        GroupCard(group, mistakeCount, {
            editingGroupState.value = group
        }, {
            onDeleteGroup(group)
        }, {
            addingToGroupState.value = group
        })
    }
}
