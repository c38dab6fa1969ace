/*
 * Content-type selector that returns null for every item it gets.
 */
package com.app.kclatinopremium.ui

object HomeTabNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
