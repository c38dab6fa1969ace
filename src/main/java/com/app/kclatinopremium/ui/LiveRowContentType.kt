/*
 * Maps a list index to the content type of that untyped item.
 */
package com.app.kclatinopremium.ui

class LiveRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
