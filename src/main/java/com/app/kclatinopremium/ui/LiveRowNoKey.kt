/*
 * Key function that returns null for every item it receives.
 */
package com.app.kclatinopremium.ui

object LiveRowNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
