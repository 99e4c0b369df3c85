package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.SupportConversation
import com.teldarel.app.data.SupportConversationSummary

/**
 * Loads what the support dialog shows: an admin with no conversation selected gets the inbox,
 * everyone else the selected or own conversation. Nothing is loaded without an account.
 */
internal suspend fun refreshSupport(
    api: ControlApiClient,
    accessToken: MutableState<String?>,
    accountSnapshot: MutableState<AccountSnapshot?>,
    supportLoading: MutableState<Boolean>,
    supportError: MutableState<String>,
    supportInbox: MutableState<List<SupportConversationSummary>>,
    selectedSupportAccountId: MutableState<String?>,
    supportConversation: MutableState<SupportConversation?>,
) {
    val token = accessToken.value ?: return
    val account = accountSnapshot.value?.account ?: return
    supportLoading.value = true
    runCatching {
        if (account.isSupportAdmin && selectedSupportAccountId.value == null) {
            supportInbox.value = api.fetchSupportInbox(token)
        } else {
            supportConversation.value = api.fetchSupportConversation(token, selectedSupportAccountId.value)
        }
    }
        .onSuccess { supportError.value = "" }
        .onFailure { supportError.value = accountError(it) }
    supportLoading.value = false
}
