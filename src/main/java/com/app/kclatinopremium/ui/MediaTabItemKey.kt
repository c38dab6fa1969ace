/*
 * Turns an item-based key lambda into an index-based one over items.
 */
package com.app.kclatinopremium.ui

class MediaTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
