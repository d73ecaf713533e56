/*
 * Builds the side drawer's content: a title, navigation items, an activation entry and a persisted
 * switch. Each navigation item starts closing the drawer in the caller's coroutine scope and then
 * sets a caller-owned MutableState flag, or calls onShowActivation, so the caller can show the
 * matching page. The drawer never resets these flags, so the caller must observe them and clear
 * them itself. The switch is the only state kept here: it starts from a stored boolean and writes
 * each change both to memory and to storage.
 */
package com.sydeRo.app.ui.list

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gives the Switch its checked value from the same state object that writeReviewReminder updates,
 * so the two always agree.
 */
private fun readReviewReminder(state: MutableState<Boolean>): Boolean = state.value

/**
 * Only changes in-memory state; the stored copy is written separately in onCheckedChange, so
 * calling this alone would not survive the composable leaving composition.
 */
private fun writeReviewReminder(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * Every MutableState parameter is owned by the caller; this function only ever sets the flags to
 * true (or sets the review-book mode) and never reads them back.
 */
@Composable
internal fun MistakeListDrawerContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    showExportPageState: MutableState<Boolean>,
    reviewBookAutoGenerateState: MutableState<Boolean>,
    showReviewBookPageState: MutableState<Boolean>,
    showBackupRestorePageState: MutableState<Boolean>,
    isActivated: Boolean,
    onShowActivation: () -> Unit,
    listContext: Context,
    showAboutPageState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(vertical = 16.dp)
    ) {
        Text(
            text = "错了么",
            modifier = Modifier.padding(
                horizontal = 24.dp,
                vertical = 16.dp
            ),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Divider()
        Spacer(
            modifier = Modifier.height(8.dp)
        )
        // drawerState.close() is a suspend call that animates, so it is launched in scope; the
        // flag is set right away without waiting, so the page and the closing drawer can overlap.
        NavigationDrawerItem(
            label = { Text("导出") },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                showExportPageState.value = true
            },
            icon = { Icon(Icons.Default.Share, contentDescription = null) }
        )
        // Opens the same page as the next item but explicitly sets the mode to false, so a true
        // left over from a previous click of the next item does not carry over.
        NavigationDrawerItem(
            label = { Text("复习本") },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                reviewBookAutoGenerateState.value = false
                showReviewBookPageState.value = true
            },
            icon = { Icon(Icons.Default.Edit, contentDescription = null) }
        )
        // Same page flag as the item above with the mode set to true; both writes happen in one
        // click handler, so the page sees the new mode together with the show flag.
        NavigationDrawerItem(
            label = { Text("生成复习本") },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                reviewBookAutoGenerateState.value = true
                showReviewBookPageState.value = true
            },
            icon = { Icon(Icons.Default.Create, contentDescription = null) }
        )
        NavigationDrawerItem(
            label = { Text("备份与恢复") },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                showBackupRestorePageState.value = true
            },
            icon = { Icon(Icons.Default.Refresh, contentDescription = null) }
        )
        Divider(
            modifier = Modifier.padding(vertical = 8.dp)
        )
        // The label depends only on isActivated, but both labels lead to the same onShowActivation
        // call, so the caller decides what to show for each case.
        NavigationDrawerItem(
            label = {
                Text(
                    text = if (isActivated) "升级永久版" else
                        "激活软件"
                )
            },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                onShowActivation()
            },
            icon = { Icon(Icons.Default.Star, contentDescription = null) }
        )
        Divider(
            modifier = Modifier.padding(vertical = 8.dp)
        )
        // The review danmaku toggle is persisted in its own preferences file.
        val reviewDanmakuPrefs = remember {
            // remember keeps one preferences handle across recompositions.
            listContext.getSharedPreferences(
                "review_danmaku",
                Context.MODE_PRIVATE
            )
        }
        // The initial value is read once from the "enabled" key, defaulting to true, so the switch
        // is on if the key was never written; remember has no keys, so changes made to the file
        // elsewhere are not picked up while this stays composed.
        val reviewReminderState = remember {
            mutableStateOf(
                reviewDanmakuPrefs.getBoolean(
                    "enabled",
                    true
                )
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.NotificationsNone,
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .padding(end = 0.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(
                modifier = Modifier.width(12.dp)
            )
            // weight(1.0f) lets the text take the leftover width, pushing the Switch to the row's
            // end.
            Text(
                text = "复习弹幕",
                modifier = Modifier.weight(1.0f),
                style = MaterialTheme.typography.bodyLarge
            )
            // In onCheckedChange, the state is updated first so the Switch redraws immediately,
            // then apply() stores the value asynchronously under the same key that was read at
            // startup.
            Switch(
                checked = readReviewReminder(reviewReminderState),
                onCheckedChange = {
                    writeReviewReminder(
                        reviewReminderState,
                        it
                    )
                    reviewDanmakuPrefs.edit().putBoolean(
                        "enabled",
                        it
                    ).apply()
                }
            )
        }
        Divider(
            modifier = Modifier.padding(vertical = 8.dp)
        )
        // Follows the same close-then-flag pattern as the items above, setting showAboutPageState
        // for the caller.
        NavigationDrawerItem(
            label = { Text("关于") },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                showAboutPageState.value = true
            },
            icon = { Icon(Icons.Default.Info, contentDescription = null) }
        )
    }
}
