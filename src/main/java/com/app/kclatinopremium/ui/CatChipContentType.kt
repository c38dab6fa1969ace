/*
 * Maps a list index to the content type of the Cat stored there.
 */
package com.app.kclatinopremium.ui

import com.app.kclatinopremium.Cat

class CatChipContentType(
    private val contentType: (Cat) -> Any?,
    private val items: List<Cat>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
