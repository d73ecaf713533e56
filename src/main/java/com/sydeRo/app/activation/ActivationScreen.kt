/*
 * Composes the activation page from state passed in by the caller, while device listing and
 * unbinding run here against a locally held ActivationService. Activation itself is delegated: the
 * entered code goes out through onActivate, and isLoading, error and success come back as
 * parameters. The device requests run in a coroutine scope tied to this composition, so they are
 * cancelled when the page leaves it. After a successful unbind, the list is fetched again from the
 * service rather than edited in place.
 */
package com.sydeRo.app.activation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sydeRo.app.ui.BackNavigationIcon
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The full-screen activation page: state, code entry and the result of [onActivate]; with a saved
 * code, the devices bound to it (ActivationService.getDevices) and unbinding one (unbindDevice).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivationScreen(
    isActivated: Boolean,
    activationType: String?,
    expiresAt: Long?,
    onActivate: (String) -> Unit,
    isLoading: Boolean,
    error: String?,
    success: String?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Kept across recompositions; its saved code and deviceId drive the device section, apart from
    // the instance held by the app.
    val activationService = remember { ActivationService(context) }
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Read again after a success, which saves the code.
    val savedCode = remember(success) { activationService.getSavedCode() }
    // Null means not loaded yet or the last load failed, which hides every device card. An empty
    // list shows no cards but still shows the count message.
    var devices by remember { mutableStateOf<List<ActivationService.DeviceInfo>?>(null) }
    var deviceMessage by remember { mutableStateOf<String?>(null) }
    // Disables the load button while a request runs, so repeated taps do not start parallel loads.
    var devicesLoading by remember { mutableStateOf(false) }
    // Remembered so the formatter is built once. expiresAt goes through Date, so it is read as
    // epoch milliseconds.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }

    // On success the message is the bound count over the limit: 2 devices with maxDevices 3 gives
    // 已绑定 2/3 台设备. On failure the list is cleared and the service's message is shown instead.
    fun loadDevices(c: String) {
        scope.launch {
            devicesLoading = true
            val result = activationService.getDevices(c)
            devicesLoading = false
            devices = if (result.success) result.devices else null
            deviceMessage = if (result.success) "已绑定 ${result.devices.size}/${result.maxDevices} 台设备" else result.message
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("激活软件") },
                navigationIcon = {
                    BackNavigationIcon(onDismiss)
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(if (isActivated) "已激活" else "未激活", style = MaterialTheme.typography.titleMedium)
                    if (isActivated) {
                        // A null type and "permanent" both display as 永久; any other value is shown
                        // as it is.
                        Text("类型：${if (activationType == null || activationType == "permanent") "永久" else activationType}")
                        // A null expiry means the activation never ends.
                        Text("到期：${expiresAt?.let { dateFormat.format(Date(it)) } ?: "永久有效"}")
                    } else {
                        Text("免费版最多可录入 ${ActivationService.MAX_FREE_COUNT} 张错题，激活后可解除限制。")
                    }
                }
            }
            // The value is trimmed on every change, so leading and trailing spaces never reach
            // onActivate.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.trim() },
                label = { Text("激活码") },
                singleLine = true,
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth()
            )
            // Disabled for a blank code and while the caller reports loading.
            Button(
                onClick = { onActivate(code) },
                enabled = code.isNotBlank() && !isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("激活")
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            success?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            // Only a code already saved on the device unlocks device management; a typed but
            // unconfirmed code does not.
            if (savedCode != null) {
                Text("设备管理", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = { loadDevices(savedCode) }, enabled = !devicesLoading, modifier = Modifier.fillMaxWidth()) {
                    Text(if (devicesLoading) "加载中…" else "查看绑定设备")
                }
                deviceMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                devices?.forEach { device ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Marks the current device by comparing each reported id with the
                                // local service's deviceId.
                                val self = if (device.deviceId == activationService.deviceId) "（本机）" else ""
                                // Falls back to the raw id when the server sends no name.
                                Text((device.deviceName ?: device.deviceId) + self)
                                device.activatedAt?.let { Text("激活于 $it", style = MaterialTheme.typography.bodySmall) }
                            }
                            TextButton(onClick = {
                                scope.launch {
                                    // Uses the saved code, not the typed one. A failed unbind
                                    // keeps the current list and shows only the message.
                                    val result = activationService.unbindDevice(savedCode, device.deviceId)
                                    deviceMessage = result.message
                                    if (result.success) loadDevices(savedCode)
                                }
                            }) { Text("解绑") }
                        }
                    }
                }
            }
        }
    }
}
