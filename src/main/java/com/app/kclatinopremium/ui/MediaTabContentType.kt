/*
 * Adapts an item-based content-type lambda into an index-based one over items.
 */
package com.app.kclatinopremium.ui

class MediaTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
