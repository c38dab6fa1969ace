package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.app.kclatinopremium.Cat
import com.app.kclatinopremium.Live

internal fun readQuery(state: MutableState<String>): String {
  return state.value
}

internal fun readLiveId(state: MutableIntState): Int {
  return state.intValue
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readReplayFlag(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun writeReplayFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

// Category filter chips: "" shows all channels, "fav" only favourites, otherwise a category id.
private fun LazyListScope.categoryChips(cats: List<Cat>, query: MutableState<String>) {
  item {
    Chip("Todos", readQuery(query) == "", { writeQuery(query, "") })
  }
  item {
    Chip("\u2605 Favoritos", readQuery(query) == "fav", { writeQuery(query, "fav") })
  }
  // Keys must be unique, so two categories sharing an id make Compose throw. A category id of ""
  // or "fav" would also mark the fixed chip above as selected.
  items(cats, key = { it.id }) { cat ->
    Chip(cat.name, readQuery(query) == cat.id, { writeQuery(query, cat.id) })
  }
}

private fun selectLive(vm: AppVM, liveId: MutableIntState, pickerOpen: MutableState<Boolean>, c: Live) {
  writeLiveId(liveId, c.id)
  vm.session.lastLive = c.id
  writeFlag(pickerOpen, false)
}

private fun playReplay(vm: AppVM, live: Live, replayOpen: MutableState<Boolean>, url: String, title: String) {
  // Closes the replay picker before pushing the player route.
  writeReplayFlag(replayOpen, false)
  // Plays a one-item list from index 0, tagged "replay" with the channel's id and icon.
  vm.push(Route.Player(listOf(PlayItem(title, url, "replay", live.id, live.icon)), 0, false))
}
