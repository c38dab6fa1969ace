/*
 * Gives every slot index a null content type, whatever its item holds.
 */
package com.app.kclatinopremium.ui

class GuideSlotContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int) = items[i]?.let { null }
}
