/*
 * Shows a first-run consent dialog for the privacy policy and user agreement, read-only dialogs
 * with the full texts of each, and an About dialog. Consent is one boolean in SharedPreferences.
 * Only hasAgreedPrivacy reads it and only setPrivacyAgreed writes it. PrivacyAgreementDialog
 * stores nothing itself and reports the user's choice only through its two callbacks. The consent
 * dialog and the About dialog both keep local flags that compose the viewer dialogs on top of
 * themselves. The About dialog also counts quick taps on its license line to call a debug
 * callback.
 */
package com.sydeRo.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sydeRo.app.net.ApiEndpoint

/**
 * Preference file name used by both hasAgreedPrivacy and setPrivacyAgreed; the two must use the
 * same name, or the saved consent would never be read back.
 */
private const val PREFS_NAME = "mistake_note"

/**
 * Key of the consent flag; when the key is missing it reads as not agreed, because the reader
 * passes false as the default.
 */
private const val KEY_PRIVACY_AGREED = "privacy_agreed"

/**
 * Full user agreement text shown by UserAgreementViewDialog; trimIndent strips the shared leading
 * indentation of the raw string so each line renders flush left.
 */
internal val userAgreementText = """
SydeRo 错题管理软件用户协议

更新日期：2026年8月14日
生效日期：2026年8月14日

一、协议范围
本协议是您（用户）与「错了么」错题管理软件（以下简称"本软件"）的开发者王小明（个人开发者）之间关于使用本软件的法律协议。下载、安装或使用本软件即表示您同意接受本协议的约束。

二、软件授权
1. 本软件为个人学习辅助工具，开发者授予您非独占、不可转让的使用许可。
2. 免费版可录入不超过200张错题；通过激活码激活后可解除此限制。
3. 您不得对本软件进行反编译、反汇编、破解或其他逆向工程操作。
4. 您不得利用本软件从事任何违法违规活动。

三、用户数据
1. 本软件的所有数据（包括错题图片、笔记等）均存储在您的设备本地。
2. 卸载本软件将同时删除所有本地数据，请自行做好备份。
3. 开发者不对因用户未备份导致的数据丢失承担责任。

四、知识产权
1. 本软件的所有权和知识产权归开发者所有。
2. 用户通过本软件创建的错题内容，其知识产权归用户所有。

五、免责声明
1. 本软件按"现状"提供，不作任何明示或暗示的保证。
2. 本软件的OCR识别功能受拍照质量影响，不保证100%准确。
3. 对于因不可抗力、系统故障等导致的数据丢失，开发者不承担赔偿责任。

六、协议变更
开发者有权根据需要修订本协议，更新后的协议将在软件内通知。继续使用本软件即视为同意修改后的协议。

七、联系方式
本软件由个人开发者王小明开发并运营。
如对本协议有任何疑问，请联系：contact@app.example
""".trimIndent()

/**
 * Full privacy policy text shown by PrivacyPolicyViewDialog, which is reached from the About
 * dialog; the consent dialog's privacy button opens a remote page instead.
 */
internal val privacyPolicyText = """
错了么（错题管理软件）隐私政策

开发者：王小明（个人开发者）
更新日期：2026年9月18日
生效日期：2026年9月18日

一、信息收集与使用
本软件尊重并保护所有用户的个人隐私。本软件收集的信息仅限于提供核心功能所必需：

1.1 必要权限及用途
• 相机（CAMERA）：拍摄错题照片，仅在用户主动点击拍照时使用
• 互联网（INTERNET）：用于激活码验证
• 网络状态（ACCESS_NETWORK_STATE）：检测网络可用性
• 存储读写：保存错题图片和数据库到应用专属目录

1.2 收集的信息
• 设备标识信息：Android ID（用于激活码与设备绑定）
• 设备基础信息：设备型号、系统版本（用于优化兼容性）

1.3 信息用途
• 激活码验证和设备绑定
• 软件功能正常运行

二、信息存储与安全
• 本地存储：所有错题图片、笔记等核心数据均存储在手机本地（应用专属目录），不上传至服务器
• 数据控制：用户可随时通过「备份」功能导出全部数据，或通过卸载应用彻底删除所有数据

三、第三方服务
本软件集成了以下第三方SDK：
• Google ML Kit：离线OCR文字识别，完全在设备端处理，不发送数据到云端
• OkHttp：网络请求库，仅用于激活验证

四、用户权利
您对自己的数据拥有完全控制权：
1. 查看权：所有错题数据可在应用内直接查看
2. 导出权：通过「备份数据」功能导出完整数据副本
3. 删除权：删除错题记录或卸载应用即可彻底清除所有数据
4. 拒绝权：首次启动时可拒绝相机权限（但将无法使用拍照功能）

五、未成年人保护
本软件主要面向学生用户。我们不会刻意收集未成年人的个人信息。如您是未成年人，请在监护人指导下使用本软件。

六、政策更新
本隐私政策可能适时更新。更新后会在软件内显著位置提示。继续使用本软件即表示您同意更新后的隐私政策。

七、联系我们
本软件由个人开发者王小明开发并运营。
如对本隐私政策有任何疑问，请联系：contact@app.example

本隐私政策基于《中华人民共和国个人信息保护法》及相关法律法规制定。
""".trimIndent()

/**
 * Opens ApiEndpoint.privacyUrl() through ACTION_VIEW; CATEGORY_BROWSABLE limits the match to
 * activities that accept links opened from a browsable context.
 */
internal fun openPrivacyInBrowser(context: Context) {
    // Any Throwable is swallowed, for example when no installed app can handle the link, so a
    // failed tap does nothing and the calling dialog stays open.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ApiEndpoint.privacyUrl()))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        context.startActivity(intent)
    } catch (_: Throwable) {
        // failure to open the browser is ignored
    }
}

/**
 * Returns true only after setPrivacyAgreed has run for this app's data; a fresh install or cleared
 * data gives false through the default value.
 */
fun hasAgreedPrivacy(context: Context): Boolean {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(KEY_PRIVACY_AGREED, false)
}

/**
 * Only ever stores true, and nothing here resets it. apply() writes to disk in the background but
 * updates the in-memory preferences at once, so a later hasAgreedPrivacy call in the same process
 * already returns true.
 */
fun setPrivacyAgreed(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_PRIVACY_AGREED, true)
        .apply()
}

/**
 * Modal consent prompt. The only ways out are the agree and disagree buttons, which just call
 * onAgree and onDisagree. Saving consent and closing the prompt are left to the caller.
 */
@Composable
fun PrivacyAgreementDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit
) {
    val context = LocalContext.current
    // While true, the user agreement viewer is composed over this dialog; that viewer's dismiss
    // sets it back to false.
    var showUserAgreement by remember { mutableStateOf(false) }
    // The empty onDismissRequest and both dismiss flags set to false mean that the back key and
    // taps outside the dialog cannot close it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f),
            shape = MaterialTheme.shapes.large
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp)
            ) {
                Text(
                    text = "隐私政策与用户协议",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                Text(
                    text = "请仔细阅读以下隐私政策和用户协议，同意后方可使用本软件。",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Text(
                    text = "完整内容请查看：隐私政策 / 用户协议\n" +
                        "（也可在“关于”中随时查看远程更新的版本）",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // weight(1f) gives the summary whatever height is left after the headers and the
                // two button rows, and verticalScroll lets longer text scroll inside that area
                // instead of pushing the buttons off screen.
                Text(
                    text = "概要：\n" +
                        "1. 本软件进行激活码验证时会收集您的 Android ID（设备唯一标识），用于激活码与设备绑定。\n" +
                        "2. 本软件收集的信息仅限于：相机（拍照录入）、互联网（激活验证）、存储读写（保存错题和数据库）。\n" +
                        "3. 开发者不收集、不主动访问您的私人私有数据，所有数据仅自主操作。\n" +
                        "4. 继续使用即表示您同意以上政策。",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Opens the policy in an outside app rather than in PrivacyPolicyViewDialog;
                    // if opening fails, the tap is silently ignored.
                    TextButton(onClick = { openPrivacyInBrowser(context) }) {
                        Text("隐私政策")
                    }
                    TextButton(onClick = { showUserAgreement = true }) {
                        Text("用户协议")
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Only calls the callback; any exit or teardown that the label implies is up
                    // to the caller.
                    TextButton(onClick = onDisagree) {
                        Text("不同意并退出")
                    }
                    Button(onClick = onAgree) {
                        Text("同意")
                    }
                }
            }
        }
    }
    // Composed outside the Dialog block, so the agreement opens as its own dialog window stacked
    // above the consent dialog.
    if (showUserAgreement) {
        UserAgreementViewDialog(onDismiss = { showUserAgreement = false })
    }
}

/**
 * Dialog showing the full privacy policy text.
 */
@Composable
fun PrivacyPolicyViewDialog(onDismiss: () -> Unit) {
    // Turning off usePlatformDefaultWidth lets the 0.92 width fraction below apply to the full
    // window width instead of the platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.85f),
            shape = MaterialTheme.shapes.large
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp)
            ) {
                Text(
                    text = "隐私政策",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // Same weight and scroll pattern as the consent summary, so the long text scrolls
                // while the close button stays visible.
                Text(
                    text = privacyPolicyText,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("关闭")
                    }
                }
            }
        }
    }
}

/**
 * Dialog showing the full user agreement text.
 */
@Composable
fun UserAgreementViewDialog(onDismiss: () -> Unit) {
    // Same layout and sizing as PrivacyPolicyViewDialog; only the title and the body text differ.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.85f),
            shape = MaterialTheme.shapes.large
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp)
            ) {
                Text(
                    text = "用户协议",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                Text(
                    text = userAgreementText,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("关闭")
                    }
                }
            }
        }
    }
}

/**
 * Information dialog that can be dismissed normally. It can open either full-text viewer, and it
 * calls onDebug after a quick run of taps on the license line.
 */
@Composable
fun AboutDialog(onDismiss: () -> Unit, onBackgroundSetting: () -> Unit = {}, onDebug: () -> Unit = {}) {
    var showPrivacyPolicy by remember { mutableStateOf(false) }
    var showUserAgreement by remember { mutableStateOf(false) }
    // tapCount and lastTapTime survive recomposition but go back to zero when the dialog leaves
    // composition, so a tap sequence cannot carry over between openings.
    var tapCount by remember { mutableIntStateOf(0) }
    var lastTapTime by remember { mutableLongStateOf(0L) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .wrapContentHeight(),
            shape = MaterialTheme.shapes.large
        ) {
            // The card wraps its content height, so the column scrolls itself if the content is
            // taller than the window.
            Column(
                modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState())
            ) {
                Text(text = "关于", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "错了么 - 实用的错题管理工具，帮助您拍照收集错题、OCR识别、按难度等级和标签索引、支持导出和打印重练。",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "版本：", style = MaterialTheme.typography.bodyMedium)
                Text(text = "开发： 王小明", style = MaterialTheme.typography.bodyMedium)
                Text(text = "联系：contact@app.example", style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = "完整隐私政策请访问：https://app.example/privacy.html", style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = { showPrivacyPolicy = true }) {
                        Text("隐私政策")
                    }
                    TextButton(onClick = { showUserAgreement = true }) {
                        Text("用户协议")
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Counts consecutive taps that each come less than 3000 ms after the previous one.
                // The first tap always starts at 1, because lastTapTime begins at 0. Example: taps
                // at 0 s, 1 s, 2 s, 3 s and 4 s give counts of 1 through 5, and the fifth tap
                // calls onDebug.
                TextButton(
                    onClick = {
                        val now = System.currentTimeMillis()
                        if (now - lastTapTime < 3000L) {
                            tapCount++
                            if (tapCount >= 5) {
                                // Resets the count before calling onDebug, so each later trigger
                                // needs another five quick taps.
                                tapCount = 0
                                onDebug()
                            }
                        } else {
                            // A tap 3 s or more after the previous one counts as the first tap of
                            // a new run instead of dropping the count to zero.
                            tapCount = 1
                        }
                        lastTapTime = now
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Apache License 2.0", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { onBackgroundSetting() }) {
                        Text("后台设置")
                    }
                    TextButton(onClick = onDismiss) {
                        Text("确定")
                    }
                }
            }
        }
    }

    // The viewers are composed outside the About Dialog, so they stack above it. Each one clears
    // only its own flag when dismissed, which brings the user back to the About dialog.
    if (showPrivacyPolicy) {
        PrivacyPolicyViewDialog(onDismiss = { showPrivacyPolicy = false })
    }
    if (showUserAgreement) {
        UserAgreementViewDialog(onDismiss = { showUserAgreement = false })
    }
}
