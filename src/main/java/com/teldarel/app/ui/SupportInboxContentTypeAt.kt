/*
 * Turns a per-summary content-type function into a lookup by list index.
 */
package com.teldarel.app.ui

import com.teldarel.app.data.SupportConversationSummary

private class SupportInboxContentTypeAt(
    private val contentType: (SupportConversationSummary) -> Any?,
    private val items: List<SupportConversationSummary>,
) : (Int) -> Any? {
    /**
     * The index must fall within the bounds of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
