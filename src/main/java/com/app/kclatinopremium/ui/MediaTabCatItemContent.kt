/*
 * Draws one category of a lazy list as a chip bound to a shared category state.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.app.kclatinopremium.Cat

class MediaTabCatItemContent(
  private val items: List<Cat>,
  private val catState: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val c = items[index]
    // The chip is selected when its id is the current category.
    Chip(c.name, catState.value == c.id) {
      // Tapping writes this category's id into the shared state, so every chip that reads it
      // redraws against the new selection.
      catState.value = c.id
    }
  }
}
