/*
 * Handles each export result the view model emits. Null is ignored. The "NO_DATA" sentinel and the
 * "ERROR:" prefix each become a toast. Any other string is treated as a PDF file path and offered
 * through a share chooser. Every non-null result ends with the view model's export result being
 * cleared.
 */
package com.sydeRo.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.sydeRo.app.ui.MainViewModel
import kotlinx.coroutines.flow.FlowCollector
import java.io.File

class ExportResultCollector(
    private val context: Context,
    private val viewModel: MainViewModel
) : FlowCollector<String?> {
    override suspend fun emit(result: String?) {
        // Null returns before the clear call, so nothing is reset for it.
        if (result == null) return
        if (result == "NO_DATA") {
            Toast.makeText(context, "当前筛选条件下没有错题", Toast.LENGTH_SHORT).show()
        } else if (result.startsWith("ERROR:")) {
            // removePrefix strips "ERROR: " with its space; a message like "ERROR:x" has no space,
            // so it is shown whole.
            Toast.makeText(context, "导出失败: ${result.removePrefix("ERROR: ")}", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "PDF 已生成！", Toast.LENGTH_SHORT).show()
            // Offer to share the file
            try {
                val file = File(result)
                // The authority is the package name plus ".fileprovider". A mismatched provider or
                // a file outside its roots throws, which lands in the catch.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the receiving app read the content URI it is handed.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(shareIntent, "分享错题 PDF"))
            } catch (e: Exception) {
                // If building the URI or starting the chooser fails, the raw saved path is shown
                // instead.
                Toast.makeText(context, "PDF 已保存: $result", Toast.LENGTH_LONG).show()
            }
        }
        viewModel.clearExportResult()
    }
}
