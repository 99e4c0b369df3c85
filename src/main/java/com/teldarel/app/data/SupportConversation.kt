package com.teldarel.app.data

/**
 * One account's messages with support, oldest first.
 */
data class SupportConversation(
    val account: SupportAccount,
    val messages: List<SupportMessage>,
)
