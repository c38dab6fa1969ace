/*
 * Content-type selector that returns null for every item it gets, whatever its type.
 */
package com.app.kclatinopremium.ui

object MediaTabExtraNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
