/*
 * Turns a per-item key function into an index-based grid lookup.
 */
package com.app.kclatinopremium.ui

internal class MainScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(i: Int) = key(items[i])
}
