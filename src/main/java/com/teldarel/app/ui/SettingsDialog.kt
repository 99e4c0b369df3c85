package com.teldarel.app.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldarel.app.data.AppRoutingMode
import com.teldarel.app.data.VpnPreferencesStore
import com.teldarel.app.ui.theme.LmaoOrange
import com.teldarel.app.ui.theme.SurfaceDark
import com.teldarel.app.ui.theme.White

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Edits a copy of the stored VPN preferences; the next connection uses what was saved.
 */
@Composable
fun SettingsDialog(store: VpnPreferencesStore, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var preferences by remember { mutableStateOf(store.load()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val apps by produceState(emptyList<InstalledApp>()) { value = withContext(Dispatchers.IO) { installedApps(context) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                try {
                    store.save(preferences)
                    onDismiss()
                } catch (error: IllegalArgumentException) {
                    errorMessage = error.message
                }
            }) { Text("СОХРАНИТЬ", color = LmaoOrange) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("ОТМЕНА") } },
        title = { Text("Настройки", fontSize = 22.sp, fontWeight = FontWeight.Black) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                SettingSwitch("Блокировать интернет без VPN", preferences.killSwitch) { preferences = preferences.copy(killSwitch = it) }
                SettingSwitch("Переподключаться автоматически", preferences.autoReconnect) {
                    preferences = preferences.copy(autoReconnect = it)
                }
                SettingSwitch("Подключаться при запуске", preferences.connectOnLaunch) { preferences = preferences.copy(connectOnLaunch = it) }
                SettingSwitch("Российские сервисы без VPN", preferences.russianServicesBypass) {
                    preferences = preferences.copy(russianServicesBypass = it)
                }
                SectionLabel("ТРАНСПОРТ")
                listOf("auto" to "Автоматически", "main" to "Основной", "backup" to "Резервный").forEach { (mode, label) ->
                    SettingChoice(label, preferences.transportMode == mode) { preferences = preferences.copy(transportMode = mode) }
                }
                SectionLabel("ПРИЛОЖЕНИЯ ЧЕРЕЗ VPN")
                AppRoutingMode.entries.forEach { mode ->
                    val label = when (mode) {
                        AppRoutingMode.ALL -> "Все приложения"
                        AppRoutingMode.ONLY -> "Только выбранные"
                        AppRoutingMode.BYPASS -> "Все, кроме выбранных"
                    }
                    SettingChoice(label, preferences.appRoutingMode == mode) { preferences = preferences.copy(appRoutingMode = mode) }
                }
                if (preferences.appRoutingMode != AppRoutingMode.ALL) {
                    apps.forEach { app ->
                        val checked = app.packageName in preferences.appPackages
                        Row(
                            Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) {
                                preferences = preferences.copy(
                                    appPackages = if (it) preferences.appPackages + app.packageName else preferences.appPackages - app.packageName,
                                )
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked, null)
                            Text(app.label, fontSize = 14.sp)
                        }
                    }
                }
                errorMessage?.let { Text(it, Modifier.padding(top = 10.dp), color = LmaoOrange, fontSize = 12.sp) }
            }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = SurfaceDark,
        titleContentColor = White,
        textContentColor = White,
    )
}

/**
 * The launchable apps other than this one, once each, by label.
 */
private fun installedApps(context: Context): List<InstalledApp> {
    val packageManager = context.packageManager
    @Suppress("DEPRECATION")
    return packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { InstalledApp(it.activityInfo.packageName, it.loadLabel(packageManager).toString()) }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
}

@Composable
private fun SettingSwitch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked, null)
    }
}

@Composable
private fun SettingChoice(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, null)
        Text(text, fontSize = 14.sp)
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(text, Modifier.padding(top = 14.dp, bottom = 4.dp), color = LmaoOrange, fontSize = 10.sp, fontWeight = FontWeight.Black)
}
