/*
 * Key function that returns null for any item it is given.
 */
package com.app.kclatinopremium.ui

object CatRowsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
