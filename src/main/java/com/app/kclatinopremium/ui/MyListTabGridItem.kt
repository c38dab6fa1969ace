/*
 * Renders one saved entry of the list grid for the cell index the lazy grid passes in. It casts
 * the item to Saved and checks whether its key is in the shared picked set. It then draws a poster
 * whose tap and long-press handlers share the selection-mode and picked states. The corner shows
 * either a pick indicator in selection mode or a close button whose handler also gets the deletion
 * state.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.app.kclatinopremium.Media
import com.app.kclatinopremium.Saved

internal class MyListTabGridItem(
    private val items: List<Any>,
    private val pickedState: MutableState<Set<String>>,
    private val vm: AppVM,
    private val selModeState: MutableState<Boolean>,
    private val delState: MutableState<Saved?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // Every element of items must be a Saved, or this cast throws ClassCastException.
        val s = items[i] as Saved
        // Picked state is matched through key, not the Saved itself.
        val isPicked = picked(pickedState).contains(key(s))
        Box(contentAlignment = Alignment.TopStart) {
            // Poster takes a Media, so one is built from the Saved fields, with empty strings for
            // the last two arguments.
            val m = Media(s.type, s.id, s.name, s.icon, "", "")
            // A long press enters selection mode with this entry picked.
            val onLong = remember(s) { MyListTabSelectAction(s, selModeState, pickedState) }
            // isPicked is a remember key, so the handler is rebuilt whenever this entry's pick
            // flips; without it the tap would keep acting on the old value.
            val onTap = remember(isPicked, s, vm) { MyListTabRowClick(isPicked, s, vm, selModeState, pickedState) }
            Poster(m, onClick=onTap, onLongClick=onLong)
            // In selection mode, overlay a check mark showing whether this item is picked.
            if (isSelMode(selModeState)) {
                // Picked entries show a check icon tinted Accent, and the rest show an empty white
                // circle.
                val ic = if (isPicked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked
                val ct = if (isPicked) Accent else Color.White
                Icon(ic, null, Modifier.align(Alignment.TopStart).padding(6.dp).size(26.dp), tint=ct)
            } else FocusBox(Modifier.align(Alignment.TopEnd).padding(4.dp), CircleShape, bg = Color(0xAA000000), onClick = MyListTabDeleteClick(s, selModeState, delState)) {
                Icon(Icons.Filled.Close, "Eliminar", Modifier.padding(4.dp).size(18.dp), tint = Color.White)
            }
        }
    }
}
