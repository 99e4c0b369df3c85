/*
 * Loads the support inbox by handing the API client and the Compose states to refreshSupport.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.SupportConversation
import com.teldarel.app.data.SupportConversationSummary

/**
 * This passes every argument unchanged and in the same order to refreshSupport, so loading the
 * inbox and refreshing support share one code path and update the same states.
 */
internal suspend fun loadSupportInbox(
    api: ControlApiClient,
    accessToken: MutableState<String?>,
    accountSnapshot: MutableState<AccountSnapshot?>,
    supportLoading: MutableState<Boolean>,
    supportError: MutableState<String>,
    supportInbox: MutableState<List<SupportConversationSummary>>,
    selectedSupportAccountId: MutableState<String?>,
    supportConversation: MutableState<SupportConversation?>,
) = refreshSupport(api, accessToken, accountSnapshot, supportLoading, supportError, supportInbox, selectedSupportAccountId, supportConversation)
