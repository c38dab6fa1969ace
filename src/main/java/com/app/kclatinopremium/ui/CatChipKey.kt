/*
 * Maps a list index to the key computed for the Cat there.
 */
package com.app.kclatinopremium.ui

import com.app.kclatinopremium.Cat

class CatChipKey(
    private val key: (Cat) -> Any?,
    private val items: List<Cat>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
