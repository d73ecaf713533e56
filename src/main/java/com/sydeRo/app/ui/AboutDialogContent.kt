/*
 * Builds the body of an about dialog as a centred column: a title, a version line, a divider, a
 * set of text buttons and a close button aligned to the end. Tapping the version line updates a
 * hidden counter kept in the tapCount and lastTapTime state, and a run of quick taps fires
 * onDebug. The buttons either call the given callbacks or set the privacy and agreement flags to
 * true. Showing those dialogs is left to whoever reads the flags. invoke must run inside a
 * composition, since it calls composables and remember.
 */
package com.sydeRo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * All writes go to the state objects passed in, so the caller sees each change to the tap count
 * and to the two flags.
 */
private class AboutDialogContent(
    private val lastTapTime: MutableLongState,
    private val tapCount: MutableIntState,
    private val onDebug: () -> Unit,
    private val onBackgroundSetting: () -> Unit,
    private val showPrivacyPolicy: MutableState<Boolean>,
    private val showUserAgreement: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "错了么",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Remembered so the same source survives recomposition, and paired with a null
            // indication so the tap shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
                    Text(
                        text = "版本 V2.1.4 · 开发者：张三",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // Five taps, each within 2 seconds of the previous one, trigger onDebug
                            val now = System.currentTimeMillis()
                            // A gap of more than 2000 ms restarts the count at 1. With the last
                            // tap at 10000 and this one at 12000, the gap equals 2000, so the
                            // count grows. At 12001 it resets to 1.
                            if (now - lastTapTime.longValue > 2000) tapCount.intValue = 1 else tapCount.intValue += 1
                            lastTapTime.longValue = now
                            if (tapCount.intValue >= 5) {
                                // Reset after firing, so the next tap leads to 1 and five more
                                // taps are needed to fire again.
                                tapCount.intValue = 0
                                onDebug()
                            }
                        }
                    )
            Spacer(modifier = Modifier.height(20.dp))
            Divider()
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(onClick = onBackgroundSetting, modifier = Modifier.fillMaxWidth()) { Text("后台运行设置") }
            // These two buttons only ever set their flag to true. Nothing here sets it back to
            // false.
            TextButton(onClick = { showPrivacyPolicy.value = true }, modifier = Modifier.fillMaxWidth()) { Text("查看隐私协议") }
            TextButton(onClick = { showUserAgreement.value = true }, modifier = Modifier.fillMaxWidth()) { Text("用户协议") }
            TextButton(onClick = {}, modifier = Modifier.fillMaxWidth()) { Text("把「错了么」推荐给你的朋友～") }
            Spacer(modifier = Modifier.height(12.dp))
            // Align.End overrides the column's centring for this button only.
            Button(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
        }
    }
}
