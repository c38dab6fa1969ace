/*
 * Gives every option row a null content type; out-of-range indexes still throw.
 */
package com.app.kclatinopremium.ui

class OptionContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
