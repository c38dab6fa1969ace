/*
 * Draws one saved entry of a lazy list as a poster; tapping it asks the view model to open that
 * entry.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.app.kclatinopremium.Media
import com.app.kclatinopremium.Saved

class HomeTabItemContent(
  private val items: List<Saved>,
  private val vm: AppVM
) : @Composable (LazyItemScope, Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val m = items[index]
    // The saved entry is rebuilt as a Media from its type, id, name and icon.
    Poster(
      Media(
        m.type,
        m.id,
        m.name,
        m.icon,
        "",
        ""
      )
    ) {
      vm.openSaved(m)
    }
  }
}
