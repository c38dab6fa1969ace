/*
 * Turns a per-item content-type function into an index-based grid lookup.
 */
package com.app.kclatinopremium.ui

internal class MainScreenItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
  override fun invoke(i: Int) = contentType(items[i])
}
