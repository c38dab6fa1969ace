/*
 * Deletes one saved entry, from favorites in "fav" mode or from history otherwise, and shows any
 * exception's message as a toast.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.app.kclatinopremium.Saved

suspend fun applySavedAction(
    vm: AppVM,
    saved: Saved,
    modeState: MutableState<String>,
    versionState: MutableIntState,
) {
    try {
        if (mode(modeState) != "fav") {
            vm.api.removeHistory(saved.type, saved.id)
        } else {
            vm.api.setFavorite(saved.type, saved.id, saved.name, saved.icon, false)
            vm.refreshFavs()
        }
        // This is skipped when the removal throws, so the version only advances after a successful
        // delete.
        setVersion(versionState, version(versionState) + 1)
    } catch (e: Exception) {
        vm.toast = e.message
    }
}
