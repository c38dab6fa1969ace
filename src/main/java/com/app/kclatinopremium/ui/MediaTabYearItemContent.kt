/*
 * Draws one year of a lazy list as a chip, selected when its text equals the shared year state.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MediaTabYearItemContent(
  private val items: List<Any?>,
  private val yearState: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Items must be numbers: 2019.7 truncates to 2019, and any other type throws
    // ClassCastException.
    val y = (items[index] as Number).toInt()
    val t = y.toString()
    // The year is kept as text in the state.
    Chip(t, yearState.value == t) {
      yearState.value = t
    }
  }
}
