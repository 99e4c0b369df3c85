package com.teldarel.app.data

/**
 * An entry of the admin inbox; category is read from the header that formatSupportMessage puts on
 * the last message, and is null when that message has none.
 */
data class SupportConversationSummary(
    val account: SupportAccount,
    val lastMessage: SupportMessage,
    val unreadCount: Int,
) {
    val category: String?
        get() = lastMessage.body.substringBefore(SUPPORT_HEADER_SEPARATOR, "")
            .substringAfter(": ", "")
            .ifBlank { null }
}
