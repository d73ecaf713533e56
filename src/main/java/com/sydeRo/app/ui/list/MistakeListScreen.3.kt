package com.sydeRo.app.ui.list

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.db.entities.MistakeWithTag
import java.io.File

// One mistake entry: picture, erasure strokes, round badge and tag footer.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MistakeCard(
    mistakeWithTag: MistakeWithTag,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onChangeTag: () -> Unit = {},
    onLongPress: () -> Unit = {},
    refreshKey: Long = 0,
    isMultiSelectMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelect: () -> Unit = {}
) {
    // A missing tag or a colour string that parseColor cannot read both give null, so one bad
    // stored colour cannot crash the list.
    val tagColor = mistakeWithTag.tag?.let {
        try {
            Color(android.graphics.Color.parseColor(it.color))
        } catch (e: Exception) {
            null
        }
    }

    // Reload erasure strokes whenever the image path or the refresh key changes.
    val erasureForCard = remember(mistakeWithTag.mistake.imagePath, refreshKey) {
        // Keyed on the image path, so strokes follow the picture they were saved for.
        ErasureData.load(mistakeWithTag.mistake.imagePath)
    }

    // In multi-select mode a tap and a long press both toggle selection; outside it they open the
    // entry or start selection.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .combinedClickable(
                onLongClick = {
                    if (!isMultiSelectMode) onLongPress() else onToggleSelect()
                },
                onClick = {
                    if (isMultiSelectMode) onToggleSelect() else onClick()
                }
            )
            .then(
                if (isMultiSelectMode && isSelected)
                    Modifier.border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                else Modifier
            ),
        shape = RoundedCornerShape(6.dp)
    ) {
        // Children draw in order, so strokes sit over the image and the badges and footer sit over
        // both.
        Box(modifier = Modifier.fillMaxSize()) {
        // Natural image dimensions, captured on load for the stroke overlay below.
        val imgNaturalWidth  = remember { mutableIntStateOf(0) }
        val imgNaturalHeight = remember { mutableIntStateOf(0) }

        val context = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(File(mistakeWithTag.mistake.imagePath))
                .memoryCacheKey(mistakeWithTag.mistake.imagePath + "_" + refreshKey)
                .diskCacheKey(mistakeWithTag.mistake.imagePath + "_" + refreshKey)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
            onSuccess = { state ->
                imgNaturalWidth.intValue = state.result.drawable.intrinsicWidth
                imgNaturalHeight.intValue = state.result.drawable.intrinsicHeight
            }
        )

        // Strokes need the natural size to map onto the cropped image. It stays 0 until loading
        // succeeds, and a drawable with no intrinsic size reports -1, so the overlay is skipped in
        // both cases.
        if (erasureForCard.strokes.isNotEmpty() &&
            imgNaturalWidth.intValue > 0 && imgNaturalHeight.intValue > 0) {
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = mistakeCardStrokes(erasureForCard, imgNaturalWidth, imgNaturalHeight))
        }

        if (isMultiSelectMode) {
            // A 12dp corner radius on a 24dp box makes the selection marker a full circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isSelected) MaterialTheme.colorScheme.primary
                        else Color.Black.copy(alpha = 0.4f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // An unselected entry shows only the dimmed empty circle.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }
            }
        }
        // Round badge (top-left corner)
        if (mistakeWithTag.mistake.round >= 2) {
            // The badge appears only from round 2, so first-round entries carry none.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFFFF9800).copy(alpha = 0.90f)
            ) {
                MistakeCardRoundContent(mistakeWithTag)
            }
        }
        // Overlay: tag info at bottom
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            color = Color.Black.copy(alpha = 0.6f)
        ) {
            MistakeCardFooter(mistakeWithTag, isMultiSelectMode, tagColor, onChangeTag)
        }
    }
}
}
