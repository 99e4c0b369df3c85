package com.teldarel.app.data

/**
 * Topics a user picks before writing to support; id is stable, the label is a string resource.
 */
enum class SupportCategory(val id: String) {
    CONNECTION("connection"),
    SPEED("speed"),
    WEBSITES("websites"),
    BILLING("billing"),
    ACCOUNT("account"),
    INSTALLATION("installation"),
    OTHER("other"),
}

/** The control API's limit for one support message, category header included. */
const val SUPPORT_MESSAGE_LIMIT = 2_000

internal const val SUPPORT_HEADER_SEPARATOR = "\n\n"

private fun supportHeader(categoryLabel: String?, categoryPrefix: String): String =
    categoryLabel?.let { "$categoryPrefix: $it$SUPPORT_HEADER_SEPARATOR" }.orEmpty()

/**
 * Puts the "prefix: label" header above the trimmed draft when a category is chosen.
 */
fun formatSupportMessage(draft: String, categoryLabel: String?, categoryPrefix: String): String =
    supportHeader(categoryLabel, categoryPrefix) + draft.trim()

/**
 * Room left for the draft once the header that formatSupportMessage adds is counted.
 */
fun supportDraftLimit(categoryLabel: String?, categoryPrefix: String): Int =
    SUPPORT_MESSAGE_LIMIT - supportHeader(categoryLabel, categoryPrefix).length
