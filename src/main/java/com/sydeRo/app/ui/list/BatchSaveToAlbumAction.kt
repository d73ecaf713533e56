/*
 * Saves the images of the selected mistakes to the photo gallery as one background batch. The
 * selection is read once on the calling thread. On the IO dispatcher, each image is decoded, has
 * any stored erasure strokes applied, is inserted through MediaStore and is then recycled. The
 * toast and the exit from multi-select mode run afterwards on Main.
 */
package com.sydeRo.app.ui.list

import android.content.Context
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.sydeRo.app.data.ErasureData
import com.sydeRo.app.data.db.entities.MistakeWithTag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 多选模式下“保存图片到相册”：对选中错题逐张解码图片 → 叠加擦除笔迹 →
 * MediaStore.Images.Media.insertImage 写入相册。
 *
 * - 解码、擦除与写入在 Dispatchers.IO 上执行，Toast 与状态收尾回到 Main。
 * - 每张图独立 try/catch，一张失败不影响其他张。
 * - 解码失败（返回 null）时跳过该张。
 * - applyErasure 返回新 bitmap 时回收原图。
 * - 完成后 Toast 提示保存张数，并退出多选模式。
 */
internal class BatchSaveToAlbumAction(
    private val coroutineScope: CoroutineScope,
    private val mistakes: List<MistakeWithTag>,
    private val selectedItems: SnapshotStateList<Long>,
    private val listContext: Context,
    private val setMultiSelectMode: (Boolean) -> Unit
) : () -> Unit {
    /**
     * Returns at once, and the work runs in a coroutine owned by coroutineScope, so cancelling
     * that scope also stops the batch and its final toast.
     */
    override fun invoke() {
        // 先在当前线程取出选中错题的快照，IO 协程里不再读 Compose state
        val itemsToSave = getSelectedMistakes(mistakes, selectedItems)
        coroutineScope.launch(Dispatchers.IO) {
            // This counter is touched only by this single coroutine, so it needs no
            // synchronisation.
            var savedCount = 0
            itemsToSave.forEach { item ->
                try {
                    // 图片不存在或无法解码时跳过
                    val original = BitmapFactory.decodeFile(item.mistake.imagePath)
                        ?: return@forEach
                    // 有擦除笔迹时叠加擦除
                    val erasureData = ErasureData.load(item.mistake.imagePath)
                    // When there are no strokes, overlay stays null and the decoded original is
                    // saved unchanged.
                    val overlay = if (erasureData.strokes.isNotEmpty()) {
                        ErasureData.applyErasure(original, erasureData)
                    } else null
                    // The identity check matters because applyErasure may return the same
                    // instance; recycling original in that case would also recycle the bitmap
                    // about to be saved.
                    val result = if (overlay != null && overlay !== original) {
                        original.recycle()
                        overlay
                    } else {
                        original
                    }
                    val saved = MediaStore.Images.Media.insertImage(
                        listContext.contentResolver,
                        result,
                        "SydeRo_${item.mistake.id}",
                        "错题本图片"
                    )
                    // Exactly one live bitmap remains at this point, because any replaced original
                    // was already recycled above, so freeing it here releases each decoded image
                    // inside the loop.
                    result.recycle()
                    // insertImage returns null when it fails without throwing, so those images are
                    // left out of the count.
                    if (saved != null) savedCount++
                } catch (_: Exception) {
                    // 单张失败不影响其他张
                }
            }
            // 回到主线程收拾状态（Toast 必须在 Main 显示）
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    listContext,
                    "已保存 $savedCount 张到相册",
                    Toast.LENGTH_SHORT
                ).show()

                // This runs even when nothing was saved, for example with an empty selection or
                // when every image failed.
                exitMultiSelect(setMultiSelectMode, selectedItems)
            }
        }
    }
}
