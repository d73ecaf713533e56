/*
 * Places the mistake source card as a centered, rounded surface over the screen and lifts it clear
 * of the keyboard or navigation bar. The code here only handles layout: the groups, the edited
 * name and all callbacks pass straight through to MistakeSourceContent.
 */
package com.sydeRo.app.ui.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag
import kotlin.comparisons.maxOf

@Composable
internal fun MistakeSourceDialog(
    recentGroups: List<MistakeGroup>, item: MistakeWithTag,
    groups: List<MistakeGroup>, sourceItem: MutableState<MistakeWithTag?>, inputName: MutableState<String>,
    onSetSource: (MistakeWithTag, Long?) -> Unit, onCreateSourceAndLink: (String, MistakeWithTag) -> Unit,
    onReuseSourceAndLink: (MistakeGroup, MistakeWithTag) -> Unit,
) {
    // Keep the card above whichever is taller: the keyboard or the navigation bar
    val imeBottom = androidx.compose.foundation.layout.WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // Both insets are read during composition, so the padding follows the keyboard as it opens and
    // closes.
    val navBottom = androidx.compose.foundation.layout.WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // maxOf keeps the two insets from adding up: a 300dp keyboard over a 48dp navigation bar gives
    // 300dp of bottom padding, not 348dp. The 24dp vertical margin is then added on top of that.
    Box(modifier = Modifier.fillMaxSize().padding(bottom = maxOf(imeBottom, navBottom)).padding(horizontal = 16.dp, vertical = 24.dp), contentAlignment = Alignment.Center) {
        // The 6dp tonal elevation tints the surface color so the card stands apart from what lies
        // behind it.
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 6.dp) {
            MistakeSourceContent(recentGroups, item, onSetSource, sourceItem, inputName, onReuseSourceAndLink, groups, onCreateSourceAndLink)
        }
    }
}
