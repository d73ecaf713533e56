/*
 * Shows a settings screen where the user picks a background image, switches between that image and
 * no background, and previews the result. Four state holders drive it: whether an image file
 * exists, whether the background is on, a refresh tick taken from the file's modification time,
 * and a saving flag. They are seeded from BackgroundImageManager when the screen enters
 * composition. Picking an image saves it on the IO dispatcher and then updates the state. The two
 * buttons change only the on/off flag. The refresh tick goes into the preview's cache keys, so a
 * newly saved file at the same path is loaded again rather than served from cache.
 */
package com.sydeRo.app.ui.theme

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackgroundSettingScreen(onBack: () -> Unit) {
    // This context is passed to every BackgroundImageManager call and to the Coil image request.
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, and
    // that includes a save still in progress.
    val scope = rememberCoroutineScope()

    // These initial values are read once, when the screen enters composition. After that they
    // change only through this screen's handlers.
    val hasImage = remember { mutableStateOf(BackgroundImageManager.hasImageFile(ctx)) }
    val isEnabled = remember { mutableStateOf(BackgroundImageManager.isEnabled(ctx)) }
    // The tick starts at the saved file's lastModified value, which java.io.File gives as 0 when
    // the file does not exist.
    val refreshTick = remember { mutableLongStateOf(BackgroundImageManager.getFile(ctx).lastModified()) }
    // While this is true, both buttons and the preview tap are disabled and a progress bar is
    // shown.
    val isSaving = remember { mutableStateOf(false) }

    // 选择图片
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The coroutine starts on the main thread so it can update Compose state. Only the copy
        // itself is moved off that thread.
        scope.launch {
            isSaving.value = true
            // saveBackgroundFromUri runs on Dispatchers.IO and returns a Boolean telling whether
            // the save worked.
            val ok = withContext(Dispatchers.IO) {
                BackgroundImageManager.saveBackgroundFromUri(ctx, uri)
            }
            // If the save fails, the previous image and on/off state stay as they were, and only
            // the saving flag is cleared.
            if (ok) {
                isEnabled.value = true
                hasImage.value = true
                // A new modification time changes the cache keys. For example, a tick moving from
                // 1000 to 2000 turns the key "bg_preview_1000" into "bg_preview_2000", so Coil
                // decodes the new file instead of reusing the old bitmap.
                refreshTick.longValue = BackgroundImageManager.getFile(ctx).lastModified()
            }
            // The saving flag is cleared on both success and failure, so the controls are enabled
            // again either way.
            isSaving.value = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // statusBarsPadding keeps the bar below the system status bar. The back button does
            // nothing but call onBack.
            TopAppBar(
                title = { Text("背景设置") },
                modifier = Modifier.statusBarsPadding(),
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } }
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 顶部按钮行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // If an image is already saved, this button only turns the background on and
                    // stores that choice with setEnabled. It opens the picker only when no image
                    // exists yet. It is highlighted when the background is on and an image exists.
                    OutlinedButton(
                        onClick = {
                            if (hasImage.value) {
                                isEnabled.value = true
                                BackgroundImageManager.setEnabled(ctx, true)
                            } else {
                                pickLauncher.launch("image/*")
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving.value,
                        colors = if (isEnabled.value && hasImage.value) ButtonDefaults.outlinedButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        ) else ButtonDefaults.outlinedButtonColors(),
                        border = if (isEnabled.value && hasImage.value) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else ButtonDefaults.outlinedButtonBorder
                    ) { Text("自定义") }

                    // This button only turns the flag off and stores that choice. The saved file
                    // is kept, so switching back later needs no new pick. Its highlight condition
                    // is the exact negation of the other button's, so exactly one of the two is
                    // highlighted at any time.
                    OutlinedButton(
                        onClick = {
                            isEnabled.value = false
                            BackgroundImageManager.setEnabled(ctx, false)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving.value,
                        colors = if (!isEnabled.value || !hasImage.value) ButtonDefaults.outlinedButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        ) else ButtonDefaults.outlinedButtonColors(),
                        border = if (!isEnabled.value || !hasImage.value) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else ButtonDefaults.outlinedButtonBorder
                    ) { Text("无背景") }
                }

                Spacer(Modifier.height(16.dp))

                // The progress bar, and the spacer under it, appear only while a save is running.
                if (isSaving.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                }

                // 预览区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outlineVariant,
                            shape = RoundedCornerShape(14.dp)
                        )
                        .clickable(enabled = isEnabled.value && !isSaving.value) {
                            // 点击预览区 = 重新选择一张
                            pickLauncher.launch("image/*")
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // The image is shown only when the flag is on and a file exists. If the flag
                    // is on but there is no file, the placeholder branch runs. The preview tap, by
                    // contrast, checks only the flag and the saving state.
                    val enabled = isEnabled.value && hasImage.value

                    if (enabled) {
                        // Size.ORIGINAL asks Coil to load the file at full resolution instead of
                        // scaling it to the box. Both the memory and disk cache keys carry the
                        // refresh tick.
                        val req = ImageRequest.Builder(ctx)
                            .data(BackgroundImageManager.getFile(ctx))
                            .size(Size.ORIGINAL)
                            .memoryCacheKey("bg_preview_${refreshTick.longValue}")
                            .diskCacheKey("bg_preview_${refreshTick.longValue}")
                            .build()

                        // A new painter request follows whenever the tick changes, because that
                        // changes the keys inside req.
                        val painter = rememberAsyncImagePainter(req)
                        // ContentScale.Crop fills the box and trims edges to keep the aspect
                        // ratio. A white vertical gradient drawn on top goes from alpha 0.05 at
                        // the top to 0.97 at the bottom, so the preview fades toward white lower
                        // down.
                        Image(
                            painter = painter,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )

                        // 预览用渐变遮罩
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        colorStops = arrayOf(
                                            0.0f to Color.White.copy(alpha = 0.05f),
                                            0.08f to Color.White.copy(alpha = 0.10f),
                                            0.20f to Color.White.copy(alpha = 0.25f),
                                            0.35f to Color.White.copy(alpha = 0.50f),
                                            0.55f to Color.White.copy(alpha = 0.75f),
                                            0.75f to Color.White.copy(alpha = 0.90f),
                                            1.0f to Color.White.copy(alpha = 0.97f)
                                        )
                                    )
                                )
                        )
                        // 居中提示
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // The hint sits in a semi-transparent black pill, so the white text
                            // stays readable whatever the image looks like.
                            Surface(
                                shape = RoundedCornerShape(20.dp),
                                color = Color.Black.copy(alpha = 0.35f)
                            ) {
                                Text(
                                    "点击预览区域可更换背景图",

                                    color = Color.White,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    } else {
                        // The placeholder uses the theme background color, so it shows what the
                        // screen looks like when no image is drawn.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.background),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "无背景",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // The note tells users that the image stays on the device and that choosing "no
                // background" keeps the saved file.
                Text(
                    "图片仅保存在本机，不会上传，也不会包含在备份中。\n" +
                            "切换「无背景」不会删除已保存的图片，可随时切回。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                    style = MaterialTheme.typography.bodySmall
                )
                // This spacer keeps the note off the bottom edge of the padded column.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
