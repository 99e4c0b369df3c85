package com.teldarel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.teldarel.app.data.AppUpdate
import com.teldarel.app.data.downloadAndOpenAndroidUpdate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks for the install permission through the launcher first; with it, downloads, checks and opens
 * the update, keeping updateBusy set while that runs.
 */
internal fun requestAppUpdate(
    context: Context,
    updatePermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: CoroutineScope,
    availableUpdate: MutableState<AppUpdate?>,
    updateBusy: MutableState<Boolean>,
    updateStatus: MutableState<String?>,
) {
    val update = availableUpdate.value ?: return
    if (updateBusy.value) return
    if (!context.packageManager.canRequestPackageInstalls()) {
        updateStatus.value = "Разрешите установку обновлений для LMAO VPN"
        updatePermissionLauncher.launch(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
        )
        return
    }
    updateBusy.value = true
    updateStatus.value = "Загружаем версию ${update.version}…"
    scope.launch {
        updateStatus.value = runCatching { downloadAndOpenAndroidUpdate(context, update) }
            .fold({ "Версия ${update.version} загружена и проверена" }, { "Не удалось обновить: ${it.message}" })
        updateBusy.value = false
    }
}
