package com.teldarel.app.ui

/**
 * A function that ignores its argument and always returns null.
 */
private object SupportInboxNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
