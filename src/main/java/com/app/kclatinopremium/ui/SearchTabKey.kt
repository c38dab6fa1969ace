package com.app.kclatinopremium.ui

// Maps a list index to the key of the item at that index.
internal class SearchTabKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws; key receives the item itself.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
