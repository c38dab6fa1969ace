/*
 * Builds each list key by passing the index and its item to key.
 */
package com.app.kclatinopremium.ui

internal class PlayerItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
