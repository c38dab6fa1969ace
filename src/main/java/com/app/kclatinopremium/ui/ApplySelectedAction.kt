/*
 * Deletes every target from favorites or from history depending on mode, then clears the picked
 * set, leaves selection mode and bumps the version.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.app.kclatinopremium.Saved

suspend fun applySelectedAction(
    targets: List<Saved>,
    vm: AppVM,
    modeState: MutableState<String>,
    pickedState: MutableState<Set<String>>,
    selModeState: MutableState<Boolean>,
    versionState: MutableIntState,
) {
    // If a call throws midway, earlier targets stay deleted while the selection and selection mode
    // are left unchanged.
    try {
        for (s in targets) {
            if (mode(modeState) == "fav") {
                vm.api.setFavorite(s.type, s.id, s.name, s.icon, false)
                continue
            }
            vm.api.removeHistory(s.type, s.id)
        }
        // Favorites are refreshed once after the loop rather than once per entry.
        if (mode(modeState) == "fav") {
            vm.refreshFavs()
        }
        setPicked(pickedState, emptySet())
        setSelMode(selModeState, false)
        setVersion(versionState, version(versionState) + 1)
        vm.toast = "Eliminado"
    } catch (e: Exception) {
        vm.toast = e.message
    }
}
