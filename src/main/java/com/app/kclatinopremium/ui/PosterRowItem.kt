/*
 * Renders row entry i as a Poster whose click hands that Media back to the caller; i must lie
 * within items.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.app.kclatinopremium.Media

private class PosterRowItem(
  private val items: List<Media>,
  private val onClick: (Media) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(scope: LazyItemScope, i: Int) {
    val m = items[i]
    Poster(m, onClick = { onClick(m) })
  }
}
