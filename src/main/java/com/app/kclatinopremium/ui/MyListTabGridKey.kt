package com.app.kclatinopremium.ui

// Maps a grid index to the key of the item at that index.
internal class MyListTabGridKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
