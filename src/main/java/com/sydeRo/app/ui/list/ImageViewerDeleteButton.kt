/*
 * Shows a text button labelled 删除 whose click handler is a DeleteConfirmToggle. The handler is
 * remembered per state object, so recompositions reuse it.
 */
package com.sydeRo.app.ui.list

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ImageViewerDeleteButton(showDeleteConfirm: MutableState<Boolean>) { TextButton(onClick = remember(showDeleteConfirm) { DeleteConfirmToggle(showDeleteConfirm) }, content = { Text("删除") }) }
