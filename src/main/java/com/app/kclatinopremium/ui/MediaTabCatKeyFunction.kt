/*
 * Maps a lazy-list index to the key of its category item.
 */
package com.app.kclatinopremium.ui

class MediaTabCatKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
