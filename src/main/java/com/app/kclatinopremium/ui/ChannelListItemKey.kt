/*
 * Maps a lazy list index to the key of the item there.
 */
package com.app.kclatinopremium.ui

class ChannelListItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any? {
    public override fun invoke(index: Int): Any = key(items.get(index))
}
