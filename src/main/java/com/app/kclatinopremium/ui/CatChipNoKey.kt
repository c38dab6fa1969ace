/*
 * Key function that ignores its argument and always returns null.
 */
package com.app.kclatinopremium.ui

object CatChipNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
