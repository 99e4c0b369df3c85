package com.teldarel.app.ui

import com.teldarel.app.data.ControlApiException

/**
 * The message for a failed account or support call: one per control API error code, a generic one
 * for other codes, and a connection message for anything that is not a control API reply.
 */
internal fun accountError(error: Throwable): String {
    if (error !is ControlApiException) return "Нет связи с сервером"
    return when (error.errorCode) {
        "invalid_email" -> "Проверьте email"
        "weak_password" -> "Пароль должен быть не короче 8 символов"
        "email_taken" -> "Этот email уже зарегистрирован"
        "already_signed_in" -> "Это устройство уже вошло в аккаунт"
        "invalid_credentials" -> "Неверный email или пароль"
        "device_limit_reached" -> "Достигнут лимит устройств — выйдите на одном из них"
        "invalid_login_code" -> "Неверный код"
        "login_code_expired" -> "Код истёк — получите новый"
        "account_required" -> "Сначала войдите в аккаунт"
        "device_not_found" -> "Устройство уже удалено"
        "cannot_remove_current_device" -> "Это устройство отключается кнопкой «Выйти»"
        "unauthorized" -> "Сессия устарела — перезапустите приложение"
        "invalid_message" -> "Сообщение пустое или слишком длинное"
        "support_admin_required" -> "Обращения доступны только поддержке"
        "conversation_not_found" -> "Диалог не найден"
        else -> "Не удалось выполнить запрос"
    }
}
