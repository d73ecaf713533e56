/*
 * Renders a text button whose tap sets the shared change-tag state to null.
 */
package com.sydeRo.app.ui.list

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sydeRo.app.data.db.entities.MistakeWithTag

internal class ChangeTagCancelButton(
    private val changeTagItem: MutableState<MistakeWithTag?>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the state object, so recompositions reuse one handler until a different state
        // object is passed in.
        val closeAction = remember(changeTagItem) {
            ClearChangeTagButtonAction(changeTagItem = changeTagItem)
        }
        TextButton(onClick = closeAction, content = { Text("取消") })
    }
}
