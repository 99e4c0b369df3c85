package com.teldarel.app.data

/**
 * Timestamps are kept as unparsed strings; null means not yet read.
 */
data class SupportMessage(
    val id: String,
    val accountId: String,
    val sender: String,
    val body: String,
    val createdAt: String,
    val readByUserAt: String?,
    val readByAdminAt: String?,
) {
    /** The text, or null when the message carries only an attachment. */
    val content: String? get() = body.ifBlank { null }

    val hasAttachment: Boolean get() = content == null

    /**
     * Replies are written by support whoever reads them; isAdmin is the reader's side.
     */
    fun isFromSupport(isAdmin: Boolean): Boolean = sender == "support"
}
