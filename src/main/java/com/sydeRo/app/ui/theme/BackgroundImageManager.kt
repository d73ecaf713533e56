package com.sydeRo.app.ui.theme

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * 自定义背景图：图片存放在 filesDir 下的固定文件，是否启用记在 mistake_note 偏好里。
 * 关闭背景只改开关，不删除图片。
 */
object BackgroundImageManager {
    private const val PREFS_NAME = "mistake_note"
    private const val KEY_ENABLED = "app_background_enabled"
    private const val FILE_NAME = "app_background.jpg"

    fun getFile(context: Context): File = File(context.filesDir, FILE_NAME)

    fun hasImageFile(context: Context): Boolean = getFile(context).let { it.exists() && it.length() > 0 }

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** 背景生效需要开关打开且图片存在。 */
    fun hasBackground(context: Context): Boolean = isEnabled(context) && hasImageFile(context)

    /** 复制所选图片为背景并启用；失败时保留原图，返回 false。 */
    fun saveBackgroundFromUri(context: Context, uri: Uri): Boolean {
        val target = getFile(context)
        val tmp = File(context.filesDir, "$FILE_NAME.tmp")
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return false
            input.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
            if (tmp.length() == 0L) return false
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
            }
            setEnabled(context, true)
            true
        } catch (_: Exception) {
            false
        } finally {
            tmp.delete()
        }
    }
}
