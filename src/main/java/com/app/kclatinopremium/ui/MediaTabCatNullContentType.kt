/*
 * Content-type selector that returns null for every category item it gets.
 */
package com.app.kclatinopremium.ui

object MediaTabCatNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
