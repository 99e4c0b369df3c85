/*
 * Wraps the app-update request as a no-argument function object, so UI code can hold it as a plain
 * callback. The context, launcher, scope and state holders are captured once, at construction.
 */
package com.teldarel.app.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.teldarel.app.data.AppUpdate

import kotlinx.coroutines.CoroutineScope

internal class RequestAppUpdateAction(
    private val context: Context,
    private val updatePermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val availableUpdate: MutableState<AppUpdate?>,
    private val updateBusy: MutableState<Boolean>,
    private val updateStatus: MutableState<String?>
) : () -> Unit {
    /**
     * Each call passes every captured value to requestAppUpdate and adds no logic of its own. Any
     * change to the update, busy or status state comes from that function.
     */
    override fun invoke() {
        requestAppUpdate(context, updatePermissionLauncher, scope, availableUpdate, updateBusy, updateStatus)
    }
}
