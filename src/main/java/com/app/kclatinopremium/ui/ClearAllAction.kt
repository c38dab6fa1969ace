/*
 * Empties all history, or in "fav" mode all favorites followed by a favorites refresh, then bumps
 * the version; failures surface only as a toast.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun clearAllAction(
    vm: AppVM,
    modeState: MutableState<String>,
    versionState: MutableIntState,
) {
    try {
        if (mode(modeState) != "fav") {
            vm.api.clearHistory()
        } else {
            vm.api.clearFavorites()
            vm.refreshFavs()
        }
        setVersion(versionState, version(versionState) + 1)
    } catch (e: Exception) {
        vm.toast = e.message
    }
}
