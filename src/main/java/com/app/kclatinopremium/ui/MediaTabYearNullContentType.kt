/*
 * Content-type selector that returns null for every year item it gets.
 */
package com.app.kclatinopremium.ui

object MediaTabYearNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
