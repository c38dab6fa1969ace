/*
 * Gives every index a null content type, but an out-of-range index throws.
 */
package com.app.kclatinopremium.ui

internal class PlayerItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null // no content type
    }
}
