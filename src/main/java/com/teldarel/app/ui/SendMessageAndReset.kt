package com.teldarel.app.ui

import androidx.compose.runtime.MutableState

/**
 * Sends the message and clears the input fields only when the send succeeds, so the user's text is kept otherwise.
 * The sending flag is always reset afterwards.
 */
private suspend fun sendMessageAndReset(
    onSend: suspend (String) -> Boolean,
    text: String,
    input: MutableState<String>,
    selectedCategoryId: MutableState<String?>,
    showForm: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    try {
        // A false result or a thrown exception leaves the input, category and form untouched; an
        // exception still propagates after the finally block.
        val sent = onSend(text)
        if (sent) {
            input.value = ""
            selectedCategoryId.value = null
            showForm.value = false
        }
    } finally {
        // Runs even when onSend throws, so the sending state cannot stay stuck on.
        sending.value = false
    }
}
