package com.app.kclatinopremium.ui

// Default content type for list items: none.
object LiveSearchDefaultKey : (Any?) -> Any? {

    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
