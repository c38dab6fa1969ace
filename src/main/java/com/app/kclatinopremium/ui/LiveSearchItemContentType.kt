/*
 * Adapts an item-based contentType function to the index-based form by applying it to
 * items[index].
 */
package com.app.kclatinopremium.ui

class LiveSearchItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = contentType(items[index])
}
