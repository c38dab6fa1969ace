/*
 * Click handler that passes the kind "live" plus the channel's id, name and icon to vm.toggleFav.
 */
package com.app.kclatinopremium.ui

import com.app.kclatinopremium.Live

class LiveFavToggleSecond(
    private val vm: AppVM,
    private val c: Live
) : () -> Unit {

    override fun invoke() = onToggle()

    private fun onToggle() {
        vm.toggleFav("live", c.id, c.name, c.icon)
    }
}
