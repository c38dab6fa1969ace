/*
 * Bundles the media tab's list, view model, media type and its busy, total, error, category, page,
 * year and sort states, so loading the next page can run as a suspend block that takes a coroutine
 * scope.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.app.kclatinopremium.Media
import kotlinx.coroutines.CoroutineScope

internal class MediaTabLoadNext(
  private val items: SnapshotStateList<Media>,
  private val vm: AppVM,
  private val type: String,
  private val busy: MutableState<Boolean>,
  private val total: MutableIntState,
  private val err: MutableState<String>,
  private val cat: MutableState<String>,
  private val page: MutableIntState,
  private val year: MutableState<String>,
  private val sort: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument goes unused, and loadNext gets every captured value in constructor order.
    loadNext(items, vm, type, busy, total, err, cat, page, year, sort)
  }
}
