/*
 * Turns a per-summary key function into a lookup by list index.
 */
package com.teldarel.app.ui

import com.teldarel.app.data.SupportConversationSummary

private class SupportInboxKeyAt(
    private val key: (SupportConversationSummary) -> Any,
    private val items: List<SupportConversationSummary>,
) : (Int) -> Any {
    /**
     * Reads the summary at the given index, so the index must fall within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
