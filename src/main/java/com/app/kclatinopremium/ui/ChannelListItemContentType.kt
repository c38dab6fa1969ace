/*
 * Maps a lazy list index to the content type of the item there.
 */
package com.app.kclatinopremium.ui

class ChannelListItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? = contentType(items.get(index))
}
