/*
 * Derives each row's list key from its index and option text.
 */
package com.app.kclatinopremium.ui

class OptionItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
