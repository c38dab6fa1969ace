/*
 * Shows the user's saved entries as a grid, with a switch between favorites and history, and lets
 * the user remove one entry, a picked set, or all of them. MyListTab keeps the mode, a reload
 * version, the picked keys, the selection flag and the pending delete target in remembered state.
 * The helper functions below read and write that state, so the select action, the grid cells and
 * the removal actions all change it the same way. The list is loaded keyed on mode and version,
 * then filtered by vm.nameAllowed before anything is shown or removed.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.app.kclatinopremium.Saved
import kotlinx.coroutines.launch

// Small readers and writers of the list's state, shared by the actions and the grid cells.
fun mode(s: MutableState<String>) = s.value
fun version(s: MutableIntState) = s.intValue
fun setVersion(s: MutableIntState, v: Int) { s.intValue = v }
fun picked(s: MutableState<Set<String>>) = s.value
fun setPicked(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
fun isSelMode(s: MutableState<Boolean>) = s.value
fun setSelMode(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setDeleteTarget(s: MutableState<Saved?>, v: Saved?) { s.value = v }
// The picked set holds these keys, so one entry is picked once whatever its progress.
fun key(saved: Saved) = "${saved.type}:${saved.id}"

// Long press: enters selection mode with the entry picked.
class MyListTabSelectAction(
    private val saved: Saved,
    private val selModeState: MutableState<Boolean>,
    private val pickedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        setSelMode(selModeState, true)
        setPicked(pickedState, picked(pickedState) + key(saved))
    }
}

@Composable
fun MyListTab(vm: AppVM, mode: String) {
    val tv = LocalIsTv.current
    // Seeded once from the parameter: a later mode argument does not reset it, because remember
    // has no key here; the chips below change it instead.
    val modeS = remember { mutableStateOf(mode) }
    val versionS = remember { mutableIntStateOf(0) }
    val pickedS = remember { mutableStateOf(emptySet<String>()) }
    val selMode = remember { mutableStateOf(false) }
    val del = remember { mutableStateOf<Saved?>(null) }
    val askClear = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The load's key pairs mode with version, so bumping versionS gives a new key even when the
    // mode stays the same. Any mode other than "fav" loads history.
    val data = rememberLoad(modeS.value to versionS.intValue) { if (modeS.value == "fav") vm.api.favorites() else vm.api.history() }
    // Nothing is listed until the load is Ok. Entries whose names vm.nameAllowed rejects are
    // hidden, and they can't be picked or removed from here.
    val list = ((data.state as? UiState.Ok)?.v ?: emptyList()).filter { vm.nameAllowed(it.name) }
    // Switching lists also drops the selection, so keys picked in favorites never carry over into
    // history.
    val switch = { m: String -> modeS.value = m; setSelMode(selMode, false); setPicked(pickedS, emptySet()) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip("Favoritos", modeS.value == "fav") { switch("fav") }
            // Selected for every mode that is not "fav", which matches the history load above.
            Chip("Historial", modeS.value != "fav") { switch("hist") }
            Spacer(Modifier.weight(1f))
            if (isSelMode(selMode)) {
                KcButton("Eliminar (${picked(pickedS).size})") {
                    // The picked keys are matched against the list as it stands at the click, so
                    // only visible entries are handed to applySelectedAction.
                    scope.launch { applySelectedAction(list.filter { key(it) in picked(pickedS) }, vm, modeS, pickedS, selMode, versionS) }
                }
                KcButton("Cancelar", primary = false) { setSelMode(selMode, false); setPicked(pickedS, emptySet()) }
            } else if (list.isNotEmpty()) KcButton("Borrar todo", primary = false) { askClear.value = true }
        }
        data.Content {
            if (list.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (modeS.value == "fav") "Aún no tienes favoritos." else "Tu historial está vacío.", color = TextDim)
            } else LazyVerticalGrid(GridCells.Adaptive(if (tv) 150.dp else 108.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cells are keyed by type and id, the same key the picked set uses, and every cell
                // spans one column.
                items(list.size, key = MyListTabGridKey({ key(it as Saved) }, list), span = MyListTabGridSpan({ _, _ -> GridItemSpan(1) }, list),
                    contentType = MyListTabGridContentType(MyListTabGridDefaultKey, list), itemContent = { MyListTabGridItem(list, pickedS, vm, selMode, del)(this, it) })
            }
        }
    }
    // Confirm clears the target before launching the removal, so the dialog closes at once; s is
    // the entry captured when the dialog opened.
    del.value?.let { s ->
        AlertDialog(
            onDismissRequest = { setDeleteTarget(del, null) },
            confirmButton = { KcButton("Eliminar", autoFocus = true) { setDeleteTarget(del, null); scope.launch { applySavedAction(vm, s, modeS, versionS) } } },
            dismissButton = { KcButton("Cancelar", primary = false) { setDeleteTarget(del, null) } },
            title = { Text("Eliminar") },
            text = { Text("¿Quitar «${s.name}» de ${if (modeS.value == "fav") "favoritos" else "tu historial"}?") },
            containerColor = Surface1,
        )
    }
    // Confirm hides the dialog first, then launches clearAllAction for whichever mode is current
    // at that moment.
    if (askClear.value) AlertDialog(
        onDismissRequest = { askClear.value = false },
        confirmButton = { KcButton("Borrar todo", autoFocus = true) { askClear.value = false; scope.launch { clearAllAction(vm, modeS, versionS) } } },
        dismissButton = { KcButton("Cancelar", primary = false) { askClear.value = false } },
        title = { Text("Borrar todo") },
        text = { Text(if (modeS.value == "fav") "¿Quitar todos tus favoritos?" else "¿Borrar todo tu historial?") },
        containerColor = Surface1,
    )
}
