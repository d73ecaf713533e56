/*
 * Shows a full-screen dialog whose HorizontalPager pages through imagePaths, while one set of
 * remembered states (zoom, crop, erasure, note, modes) follows whichever page is current. When the
 * current path changes, a LaunchedEffect resets the edit modes and loads that picture's erasure
 * strokes. The top and bottom bars disappear in fullscreen, and paging stops while cropping,
 * erasing or in fullscreen, so drags reach the image. The merge choice, merge preview and delete
 * confirmation dialogs sit inside the same Dialog, each shown by its own flag. TapHandler,
 * pageGestures and eraseGestures hold the page-level input logic.
 */
package com.sydeRo.app.ui.list

import android.graphics.RectF
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.sydeRo.app.data.ErasureData
import java.io.File

/**
 * Full-screen pager over the list's pictures: crop and save, erase strokes (undo, clear, brush
 * width), merge with a neighbour, delete, mark the source, and the note of the current picture.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ImageViewerDialog(
    imagePaths: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onDelete: (String) -> Unit,
    onSetSource: (String) -> Unit,
    onImagesMerged: (String, String, String) -> Unit,
    notes: Map<String, String?>,
    onUpdateNote: (String, String) -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The page count is a lambda that the pager reads again, so it follows imagePaths.size when
    // the list shrinks after a delete or merge.
    val pagerState = rememberPagerState(initialPage = initialIndex) { imagePaths.size }
    val currentIndex = pagerState.currentPage
    // getOrElse keeps an index past the end, such as after removing the last picture, from
    // throwing and yields an empty path instead.
    val currentPath = imagePaths.getOrElse(currentIndex) { "" }

    val isEditing = remember { mutableStateOf(false) }
    val isFullscreen = remember { mutableStateOf(false) }
    // Zoom and pan are single values shared by all pages, not kept per page. TapHandler puts them
    // back to 1x and zero offset when fullscreen ends.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Filled in pixels by onGloballyPositioned on the pager's box. pageGestures uses the width and
    // height to limit panning.
    val containerWidth = remember { mutableFloatStateOf(0f) }
    val containerHeight = remember { mutableFloatStateOf(0f) }
    val noteFocused = remember { mutableStateOf(false) }
    val cropRect = remember { mutableStateOf<RectF?>(null) }
    val imageSize = remember { mutableStateOf(Size.Zero) }
    val currentStrokePoints = remember { mutableStateOf<List<Pair<Float, Float>>>(emptyList()) }
    // Starts at 0.05, inside the slider's 0.01 to 0.15 range.
    val eraseBrushWidth = remember { mutableFloatStateOf(0.05f) }
    val erasureData = remember { mutableStateOf(ErasureData()) }
    // Starts at the creation time and is replaced with System.currentTimeMillis() when a merge
    // finishes. Each page and CropAndSaveAction receive it.
    val imgCacheKey = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val saved = remember { mutableStateOf(false) }
    val isErasing = remember { mutableStateOf(false) }
    val showMergeDialog = remember { mutableStateOf(false) }
    val mergePreviewPaths = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Keyed on currentPath, so turning the page rebuilds the text from notes, and a missing or
    // null entry becomes empty. Edits go to this local copy and out through onUpdateNote.
    val note = remember(currentPath) { mutableStateOf(notes[currentPath].orEmpty()) }

    // Each page starts unedited, with the strokes saved for its picture.
    LaunchedEffect(currentPath) {
        // Leaving both modes and dropping the crop rectangle and half-drawn stroke keeps one
        // page's edit from carrying over to the next.
        isEditing.value = false; isErasing.value = false; cropRect.value = null
        currentStrokePoints.value = emptyList()
        // Replaces the previous page's strokes rather than adding to them, so undo and clear act
        // only on this picture.
        erasureData.value = ErasureData.load(currentPath)
    }

    // Turning off the platform default width lets the black Surface cover the whole screen instead
    // of a dialog-sized window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            Column(Modifier.fillMaxSize()) {
                if (!isFullscreen.value) {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭", tint = Color.White) }
                        // The counter is 1-based: page index 0 of 5 pictures shows "1/5".
                        Text("${currentIndex + 1}/${imagePaths.size}", Modifier.padding(12.dp), color = Color.White)
                        TextButton(onClick = { isFullscreen.value = true }) { Text("全屏") }
                        TextButton(onClick = { onSetSource(currentPath) }) { Text("来源") }
                        // Only raises showDeleteConfirm. The deletion itself happens in the
                        // confirmation dialog further down.
                        ImageViewerDeleteButton(showDeleteConfirm)
                    }
                }
                Box(
                    Modifier.weight(1f).fillMaxWidth().onGloballyPositioned {
                        containerWidth.floatValue = it.size.width.toFloat()
                        containerHeight.floatValue = it.size.height.toFloat()
                    }
                ) {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        userScrollEnabled = !isEditing.value && !isErasing.value && !isFullscreen.value
                    ) { page ->
                        ImageViewerPage(
                            imagePaths, isEditing, isFullscreen, scale, offsetX, offsetY, containerWidth, containerHeight,
                            noteFocused, focusManager, onDismiss, cropRect, imageSize, context, currentIndex,
                            currentStrokePoints, eraseBrushWidth, erasureData, currentPath, imgCacheKey, saved, isErasing
                        )(this, page)
                    }
                }
                if (!isFullscreen.value) {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                        // One action serves both labels. The text shows "crop" or "save crop"
                        // according to isEditing.
                        TextButton(onClick = CropAndSaveAction(currentPath, context, onSaved, isEditing, cropRect, imageSize, erasureData, saved, imgCacheKey, isErasing)) {
                            Text(if (isEditing.value) "保存裁剪" else "裁剪")
                        }
                        // Leaves crop mode and discards the rectangle without saving anything.
                        if (isEditing.value) TextButton(onClick = { isEditing.value = false; cropRect.value = null }) { Text("取消") }
                        // Leaves crop mode first, then flips erasing. onSaved runs only when
                        // erasing turns off, because that is when "done erasing" is pressed.
                        TextButton(onClick = { isEditing.value = false; cropRect.value = null; isErasing.value = !isErasing.value; if (!isErasing.value) onSaved() }) {
                            Text(if (isErasing.value) "完成擦除" else "擦除")
                        }
                        if (isErasing.value) {
                            // Undo and clear are only offered while erasing, and both work on the
                            // current path's ErasureData.
                            TextButton(onClick = UndoLastStroke(currentPath, erasureData)) { Text("撤销") }
                            TextButton(onClick = ClearErasure(currentPath, erasureData)) { Text("清除") }
                        }
                        // Merging needs a neighbouring picture, so the button is hidden when there
                        // is only one.
                        if (imagePaths.size > 1) TextButton(onClick = { showMergeDialog.value = true }) { Text("拼接") }
                    }
                    if (isErasing.value) {
                        // Only visible while erasing, and it limits the brush width to 0.01 to
                        // 0.15.
                        Slider(
                            value = eraseBrushWidth.floatValue,
                            onValueChange = EraseBrushWidthChange(eraseBrushWidth),
                            valueRange = 0.01f..0.15f,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        )
                    }
                    // Each keystroke updates the local note and reports it at once. Focus is
                    // tracked in noteFocused, so TapHandler's first tap only clears focus.
                    OutlinedTextField(
                        value = note.value,
                        onValueChange = { note.value = it; onUpdateNote(currentPath, it) },
                        modifier = Modifier.fillMaxWidth().padding(8.dp).onFocusChanged { noteFocused.value = it.isFocused },
                        label = { Text("笔记") },
                        maxLines = 3
                    )
                }
            }
        }

        // MergeButtons is told whether a previous and a next picture exist. For example, index 0
        // of 3 pictures gives false and true.
        if (showMergeDialog.value) {
            AlertDialog(
                onDismissRequest = { showMergeDialog.value = false },
                title = { Text("拼接图片") },
                text = {
                    MergeButtons(
                        currentIndex > 0, currentIndex + 1 < imagePaths.size, imagePaths, currentIndex,
                        currentPath, showMergeDialog, mergePreviewPaths
                    )()
                },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { showMergeDialog.value = false }) { Text("取消") } }
            )
        }
        // The preview dialog shows whenever a pair is stored, and its components become the top
        // and bottom paths.
        mergePreviewPaths.value?.let { (top, bottom) ->
            AlertDialog(
                onDismissRequest = ClearMergePreviewAction(mergePreviewPaths),
                title = { Text("拼接预览") },
                text = {
                    Column {
                        // The two pictures are stacked in the order they will be joined: top
                        // first, bottom second.
                        AsyncImage(File(top), null, Modifier.fillMaxWidth())
                        AsyncImage(File(bottom), null, Modifier.fillMaxWidth())
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        mergeImages(context, top, bottom) { merged ->
                            imgCacheKey.longValue = System.currentTimeMillis()
                            // The pair is cleared right after mergeImages is called, outside its
                            // callback, so the preview closes without waiting for the merged
                            // result.
                            onImagesMerged(top, bottom, merged)
                        }
                        mergePreviewPaths.value = null
                    }) { Text("拼接") }
                },
                dismissButton = { TextButton(onClick = CancelMergePreviewAction(mergePreviewPaths)) { Text("取消") } }
            )
        }
        // Confirming lowers the flag and deletes the current picture. When the list held one
        // picture or none at composition time, the viewer closes as well.
        if (showDeleteConfirm.value) {
            AlertDialog(
                onDismissRequest = DeleteConfirmToggle(showDeleteConfirm),
                title = { Text("确认删除") },
                text = { Text("确定删除这道题目吗？") },
                confirmButton = {
                    TextButton(onClick = {
                        showDeleteConfirm.value = false
                        onDelete(currentPath)
                        if (imagePaths.size <= 1) onDismiss()
                    }) { Text("删除") }
                },
                dismissButton = { TextButton(onClick = DeleteConfirmToggle(showDeleteConfirm)) { Text("取消") } }
            )
        }
    }
}

/**
 * A tap on the page: first it only drops the note's focus; in fullscreen it returns to the normal
 * view; while cropping it drops the crop rect; else it closes the viewer.
 */
internal class TapHandler(
    private val focusManager: FocusManager,
    private val onDismiss: () -> Unit,
    private val isEditing: MutableState<Boolean>,
    private val cropRect: MutableState<RectF?>,
    private val isFullscreen: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val noteFocused: MutableState<Boolean>
) : (Offset) -> Unit {
    /**
     * The branches are checked in order and only the first true one runs. A focused note beats
     * fullscreen, fullscreen beats cropping, and closing is the last resort.
     */
    override fun invoke(offset: Offset) {
        when {
            noteFocused.value -> focusManager.clearFocus()
            isFullscreen.value -> {
                isFullscreen.value = false
                // Zoom and pan go back to 1x and centred, so the next fullscreen starts unzoomed.
                scale.floatValue = 1f; offsetX.floatValue = 0f; offsetY.floatValue = 0f
            }
            isEditing.value -> cropRect.value = null
            else -> onDismiss()
        }
    }
}

/** Pinch zoom (1x–4x) and pan within the container, only in fullscreen and outside editing. */
internal fun pageGestures(
    isEditing: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    containerWidth: MutableFloatState,
    containerHeight: MutableFloatState
): suspend PointerInputScope.() -> Unit = {
    if (isFullscreen.value && !isEditing.value) {
        // The fullscreen and editing check runs once when this pointer block starts, not on every
        // gesture.
        detectTransformGestures { _, pan, zoom, _ ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
            // The limit is half of the extra size the zoom adds. A 1000px-wide container at 2x
            // gives maxX 500, and at 1x it gives 0, so there is no panning.
            val maxX = containerWidth.floatValue * (scale.floatValue - 1f) / 2f
            val maxY = containerHeight.floatValue * (scale.floatValue - 1f) / 2f
            offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxX, maxX)
            offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxY, maxY)
        }
    }
}

/** Erase strokes drawn on the current picture (eraseStrokePointerInput). */
internal fun eraseGestures(
    imageSize: MutableState<Size>,
    currentStrokePoints: MutableState<List<Pair<Float, Float>>>,
    eraseBrushWidth: MutableFloatState,
    erasureData: MutableState<ErasureData>,
    currentPath: String
): suspend PointerInputScope.() -> Unit = {
    eraseStrokePointerInput(currentPath, imageSize, currentStrokePoints, eraseBrushWidth, erasureData)
}
