/*
 * Reads the stored crash text once on entry and again after clearing. OCR rebuild progress instead
 * comes live from the shared view model's StateFlow. A non-null progress value disables the
 * rebuild button and null enables it again. The crash text is not observed, so a crash recorded
 * while this page is open shows only after it is re-entered or cleared.
 */
package com.sydeRo.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sydeRo.app.util.CrashHandler

/** 调试页（关于页连点五次打开）：查看/清除最近一次崩溃记录，重建 OCR 索引。用 Activity 的 MainViewModel，不在导航目的地里另建一个。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(viewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner), onBack: () -> Unit) {
    val context = LocalContext.current
    // Local state seeded from CrashHandler. Clearing re-reads the record instead of setting null,
    // so the text always matches what is stored.
    var crash by remember { mutableStateOf(CrashHandler.readCrash(context)) }
    // Null while no rebuild is reported; otherwise it holds current and total.
    val progress by viewModel.ocrRebuildProgress.collectAsState()

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text("调试") },
                modifier = Modifier.statusBarsPadding(),
                navigationIcon = { BackNavigationIcon(onBack) }
            )
            Column(
                Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("OCR 索引", style = MaterialTheme.typography.titleMedium)
                // Copied to a local val so the smart cast to non-null holds; a delegated property
                // cannot be smart cast.
                val p = progress
                if (p != null) {
                    // A total of 0 means nothing to process. Otherwise, for example, current 3 of
                    // total 12 shows 正在识别 3/12 and a bar at 0.25.
                    Text(if (p.total == 0) "没有需要识别的错题" else "正在识别 ${p.current}/${p.total}")
                    // Guarded by total > 0, so the fraction never divides by zero.
                    if (p.total > 0) LinearProgressIndicator(progress = { p.current.toFloat() / p.total }, modifier = Modifier.fillMaxWidth())
                }
                OutlinedButton(onClick = { viewModel.rebuildOcrIndex() }, enabled = p == null) { Text("重建 OCR 索引") }

                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("崩溃日志", style = MaterialTheme.typography.titleMedium)
                    // Enabled only while a record exists.
                    OutlinedButton(onClick = {
                        CrashHandler.clearCrash(context)
                        crash = CrashHandler.readCrash(context)
                    }, enabled = crash != null) { Text("清除") }
                }
                // Monospace and horizontal scrolling keep long lines of the record unwrapped and
                // aligned.
                Text(
                    crash ?: "暂无崩溃记录",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    modifier = Modifier.horizontalScroll(rememberScrollState())
                )
            }
        }
    }
}
