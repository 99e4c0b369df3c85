/*
 * Renders the account dialog, choosing between two layouts depending on whether an account
 * snapshot is present. When signed out, it collects email, password and a device name for login or
 * registration, or takes a 7-digit one-time code instead. When signed in, it shows how many device
 * slots are used and lists the devices. It can also show or create a login code for another
 * device, and it offers logout or logout-everywhere behind a second confirmation dialog. Every
 * account action is passed up through callbacks. The dialog itself keeps only the typed text and
 * the pending confirmation choice, in saveable state. While `loading` is true, dismissal and the
 * action buttons are disabled, but the copy button is not.
 */
package com.teldarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.DeviceLoginCode
import com.teldarel.app.ui.theme.Ink
import com.teldarel.app.ui.theme.LmaoOrange
import com.teldarel.app.ui.theme.Muted
import com.teldarel.app.ui.theme.SurfaceDark
import com.teldarel.app.ui.theme.SurfaceRaised
import com.teldarel.app.ui.theme.White

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * A null `snapshot` selects the signed-out form, and `loginCode` is only read in the signed-in
 * layout. `errorMessage` is shown under whichever layout is active, so callers can report failures
 * from any callback here.
 */
@Composable
fun AccountDialog(
    snapshot: AccountSnapshot?,
    loginCode: DeviceLoginCode?,
    loading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onRegister: (String, String, String) -> Unit,
    onLogin: (String, String, String) -> Unit,
    onRedeemCode: (String, String) -> Unit,
    onCreateCode: () -> Unit,
    onRemoveDevice: (String) -> Unit,
    onLogout: () -> Unit,
    onLogoutAll: () -> Unit
) {
    // The input fields use `rememberSaveable`, so typed text survives activity recreation. Nothing
    // in this function clears them after a callback runs.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The device name is shared by login, registration and code redemption. It starts as "Android"
    // until the user edits it.
    var deviceName by rememberSaveable { mutableStateOf("Android") }
    var enteredCode by rememberSaveable { mutableStateOf("") }
    // This holds three states: null means no confirmation is open, false means confirming a logout
    // of this device, and true means confirming a logout everywhere.
    var pendingLogoutAll by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // The clipboard is used only by the copy action on the login code card.
    val clipboard = LocalClipboardManager.current

    // `confirmButton` is empty because every action lives inside the body. Outside taps are
    // ignored while `loading`, so the dialog stays open during a request.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("ЗАКРЫТЬ") }
        },
        title = {
            Column {
                Text("LMAO ID", color = LmaoOrange, fontSize = 11.sp, fontWeight = FontWeight.Black)
                // Once signed in, the title switches from the sign-in heading to the account
                // email.
                Text(
                    if (snapshot == null) "Вход в аккаунт" else snapshot.account.email,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                if (snapshot == null) {
                    Text(
                        "Войдите обычным способом или введите одноразовый код с другого устройства.",
                        color = Muted,
                        fontSize = 13.sp
                    )
                    // The raw field values are passed unchanged to the callbacks. The minimum
                    // length shown in the password label is not checked in this function.
                    AccountField(email, { email = it }, "Email", KeyboardType.Email)
                    AccountField(
                        password,
                        { password = it },
                        "Пароль · минимум 8 символов",
                        KeyboardType.Password,
                        password = true
                    )
                    AccountField(deviceName, { deviceName = it }, "Название устройства")

                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.spacedBy(8.dp)) {
                        // Both buttons send the same three values and differ only in which
                        // callback they invoke.
                        AccountButton("ВОЙТИ", !loading, Modifier.weight(1f)) {
                            onLogin(email, password, deviceName)
                        }
                        AccountButton("СОЗДАТЬ", !loading, Modifier.weight(1f)) {
                            onRegister(email, password, deviceName)
                        }
                    }

                    Text(
                        "ИЛИ ОДНОРАЗОВЫЙ КОД",
                        Modifier.padding(top = 22.dp),
                        color = LmaoOrange,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Input is reduced to digits and cut to seven characters. For example, pasting
                    // "12-34 567 8" leaves "1234567".
                    AccountField(
                        enteredCode,
                        { enteredCode = it.filter(Char::isDigit).take(7) },
                        "7 цифр",
                        KeyboardType.Number
                    )
                    // Because of that filter, the length check can only pass when exactly seven
                    // digits have been entered.
                    AccountButton(
                        "ВОЙТИ ПО КОДУ",
                        !loading && enteredCode.length == 7,
                        Modifier.fillMaxWidth().padding(top = 12.dp)
                    ) {
                        onRedeemCode(enteredCode, deviceName)
                    }
                } else {
                    Text(
                        "Premium работает на трёх устройствах. Код можно показать на уже авторизованном устройстве.",
                        color = Muted,
                        fontSize = 13.sp
                    )
                    Text(
                        "${snapshot.account.activeDevices} из ${snapshot.account.deviceLimit} устройств",
                        Modifier.padding(top = 12.dp),
                        color = LmaoOrange,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black
                    )

                    if (loginCode == null) {
                        // New codes cannot be requested once every slot is used. At 3 of 3
                        // devices, `activeDevices < deviceLimit` is false and the button stays
                        // disabled.
                        AccountButton(
                            "ВОЙТИ НА ДРУГОМ УСТРОЙСТВЕ",
                            !loading && snapshot.account.activeDevices < snapshot.account.deviceLimit,
                            Modifier.fillMaxWidth().padding(top = 14.dp)
                        ) { onCreateCode() }
                    } else {
                        // When a code exists, its card replaces the request button. Copy puts only
                        // the bare code string on the clipboard.
                        LoginCodeCard(loginCode) { clipboard.setText(AnnotatedString(loginCode.code)) }
                    }

                    Text(
                        "УСТРОЙСТВА",
                        Modifier.padding(top = 20.dp, bottom = 8.dp),
                        color = LmaoOrange,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                    // One row is drawn per device in the snapshot. It is matched against
                    // `currentSessionId` to decide the label and whether a remove button appears.
                    snapshot.account.devices.forEach { device ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 5.dp)
                                .background(SurfaceRaised, RoundedCornerShape(14.dp))
                                .padding(horizontal = 13.dp, vertical = 11.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(device.name, fontWeight = FontWeight.Bold)
                                Text(
                                    if (device.id == snapshot.currentSessionId) "Это устройство" else device.platform,
                                    color = Muted,
                                    fontSize = 11.sp
                                )
                            }
                            // The current device gets no remove button. It can only leave through
                            // the logout buttons below, which go through confirmation.
                            if (device.id != snapshot.currentSessionId) {
                                TextButton(
                                    onClick = { onRemoveDevice(device.id) },
                                    enabled = !loading
                                ) { Text("ВЫЙТИ") }
                            }
                        }
                    }

                    Spacer(Modifier.height(18.dp))
                    Text(
                        "СЕССИИ АККАУНТА",
                        color = LmaoOrange,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        Arrangement.spacedBy(8.dp)
                    ) {
                        // Neither logout button calls a callback directly. Each one only sets
                        // `pendingLogoutAll`, and that opens the confirmation dialog below.
                        AccountButton("ВЫЙТИ", !loading, Modifier.weight(1f)) {
                            pendingLogoutAll = false
                        }
                        Button(
                            onClick = { pendingLogoutAll = true },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            enabled = !loading,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = LmaoOrange.copy(alpha = 0.13f),
                                contentColor = LmaoOrange
                            )
                        ) {
                            Text("ВЫЙТИ ВЕЗДЕ", fontSize = 11.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
                // The error text sits outside the branch, so it appears in both the signed-out and
                // the signed-in layouts.
                errorMessage?.let {
                    Text(it, Modifier.padding(top = 14.dp), color = LmaoOrange, fontSize = 12.sp)
                }
            }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = SurfaceDark,
        titleContentColor = White,
        textContentColor = White
    )

    // The confirmation dialog is composed as a second `AlertDialog` whenever `pendingLogoutAll` is
    // non-null. The captured `allDevices` picks the title, the message, the button label and which
    // logout callback runs. On confirm, the state is cleared before the callback is invoked.
    pendingLogoutAll?.let { allDevices ->
        AlertDialog(
            onDismissRequest = { if (!loading) pendingLogoutAll = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingLogoutAll = null
                        if (allDevices) onLogoutAll() else onLogout()
                    },
                    enabled = !loading
                ) {
                    Text(if (allDevices) "ВЫЙТИ ВЕЗДЕ" else "ВЫЙТИ", color = LmaoOrange)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingLogoutAll = null }, enabled = !loading) { Text("ОТМЕНА") }
            },
            title = {
                Text(if (allDevices) "Выйти на всех устройствах?" else "Выйти из аккаунта?")
            },
            text = {
                Text(
                    if (allDevices) {
                        "Доступ будет отозван на всех телефонах и компьютерах. Активные VPN-туннели завершатся."
                    } else {
                        "VPN отключится, а это устройство будет удалено из аккаунта."
                    }
                )
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = SurfaceDark,
            titleContentColor = White,
            textContentColor = Muted
        )
    }
}

/**
 * Shows the code with a copy button and a countdown in seconds. The code's `expiresAt` string goes
 * to `Instant.parse`, which requires an ISO-8601 instant and throws `DateTimeParseException` for
 * any other format.
 */
@Composable
private fun LoginCodeCard(code: DeviceLoginCode, onCopy: () -> Unit) {
    // The clock is keyed on the code string, so a newly issued code starts its countdown from a
    // fresh timestamp instead of the previous code's.
    val now = remember(code.code) { mutableLongStateOf(System.currentTimeMillis()) }
    // Tick once a second until the code expires.
    LaunchedEffect(code.code) {
        // The loop stops once the stored time reaches the expiry, so no ticks continue after that.
        // Changing `code.code` cancels this effect and starts a new one.
        while (Instant.parse(code.expiresAt).toEpochMilli() > now.longValue) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Dividing the remaining milliseconds by 1000 after adding 999 rounds up to whole seconds:
    // 1500 ms gives 2, 1 ms gives 1, and anything at or below zero gives 0. This means the label
    // never reads 0 while time remains.
    val seconds = ((Instant.parse(code.expiresAt).toEpochMilli() - now.longValue).coerceAtLeast(0L) + 999) / 1_000

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .border(1.dp, LmaoOrange.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .background(LmaoOrange.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
            .padding(18.dp)
    ) {
        Text(
            code.code,
            modifier = Modifier.fillMaxWidth(),
            color = LmaoOrange,
            fontSize = 34.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 3.sp,
            textAlign = TextAlign.Center
        )
        TextButton(
            onClick = onCopy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("СКОПИРОВАТЬ") }
        // Zero seconds switches the label to the expired wording. The code and its copy button
        // stay visible.
        Text(
            if (seconds > 0) "Код истечёт через $seconds сек" else "Код истёк",
            modifier = Modifier.fillMaxWidth(),
            color = Muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Provides the shared single-line outlined field. When `password` is true the characters are
 * masked, and `keyboardType` only changes which soft keyboard is offered.
 */
@Composable
private fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = LmaoOrange,
            focusedBorderColor = LmaoOrange,
            unfocusedBorderColor = Muted.copy(alpha = 0.5f),
            focusedLabelColor = LmaoOrange
        )
    )
}

/**
 * Provides the shared filled action button, with orange when enabled and muted raised colours when
 * disabled.
 */
@Composable
internal fun AccountButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A 48 dp height is appended after the caller's modifier, so callers supply width and padding
    // and every button gets the same height.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LmaoOrange,
            contentColor = Ink,
            disabledContainerColor = SurfaceRaised,
            disabledContentColor = Muted
        )
    ) { Text(text, fontSize = 11.sp, fontWeight = FontWeight.Black) }
}
