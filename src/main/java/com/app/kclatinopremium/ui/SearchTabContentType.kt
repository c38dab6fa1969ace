package com.app.kclatinopremium.ui

// Maps a list index to the content type of the item at that index.
internal class SearchTabContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * Items sharing a content type can reuse each other's composition.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
