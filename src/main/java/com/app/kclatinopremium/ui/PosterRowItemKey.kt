/*
 * Turns a per-item key function into an index-based row lookup.
 */
package com.app.kclatinopremium.ui

private class PosterRowItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(i: Int) = key(items[i])
}
