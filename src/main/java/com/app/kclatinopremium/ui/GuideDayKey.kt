package com.app.kclatinopremium.ui

// Clave de cada día en la fila de días.
class GuideDayKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The key comes from the index and its item, so i must be inside items.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
