/*
 * Maps a list index to the key of that list item.
 */
package com.app.kclatinopremium.ui

class LiveRowKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
