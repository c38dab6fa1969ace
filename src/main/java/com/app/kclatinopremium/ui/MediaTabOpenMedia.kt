/*
 * Click handler that asks the view model to open one fixed media item.
 */
package com.app.kclatinopremium.ui

import com.app.kclatinopremium.Media

internal class MediaTabOpenMedia(
  private val vm: AppVM,
  private val m: Media
) : () -> Unit {

  override fun invoke() {
    vm.open(m)
  }
}
