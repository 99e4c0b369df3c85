/*
 * A no-argument action that hands the captured summary's account id to the selection callback.
 */
package com.teldarel.app.ui

import com.teldarel.app.data.SupportConversationSummary

private class SupportInboxSelectAction(
    private val onSelectConversation: (String) -> Unit,
    private val item: SupportConversationSummary,
) : () -> Unit {
    override fun invoke() {
        onSelectConversation(item.account.id)
    }
}
