package com.app.kclatinopremium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.app.kclatinopremium.Live

// Body of the inline player's DisposableEffect: starts playback of the channel and
// removes the listener again when the effect leaves the composition.
private fun liveInlineEffect(
    player: ExoPlayer,
    live: Live,
    failed: MutableState<Boolean>,
    dispose: DisposableEffectScope
) = dispose.run {
    val l = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // The flag is only ever set here, never cleared, so any playback error leaves it true.
            failed.value = true
        }
    }
    // The listener is attached before prepare() so that errors raised while preparing also set the
    // failure flag.
    player.addListener(l)
    player.setMediaItem(MediaItem.fromUri(live.url))
    player.prepare()
    player.playWhenReady = true
    // Only the listener is removed, not the player itself, so a disposed effect stops flagging
    // errors once the channel changes.
    onDispose { player.removeListener(l) }
}

@Composable
private fun LiveSearchDialog(all: List<Live>, onDismiss: () -> Unit, onPick: (Live) -> Unit) {
    var q by remember { mutableStateOf("") }
    // Blank query shows the first channels; otherwise match by name or exact channel number.
    val shown = if (q.isBlank()) all.take(8) else all.filter { it.name.contains(q, true) || it.number.toString() == q.trim() }.take(60)
    // confirmButton is empty because picking happens by tapping a row.
    AlertDialog(onDismiss, confirmButton = {}, dismissButton = { liveSearchCloseButton(onDismiss) }, title = { Text("Buscar canal") }, text = { liveSearchColumnContent(q, { q = it }, shown, onPick) }, containerColor = surface1)
}

@Composable
private fun liveSearchColumnContent(q: String, onQueryChange: (String) -> Unit, shown: List<Live>, onPick: (Live) -> Unit) = Column {
    OutlinedTextField(q, onQueryChange, Modifier.fillMaxWidth(), placeholder = { Text("Nombre o número") }, singleLine = true)
    Spacer(Modifier.height(8.dp))
    // The count is of the capped list, so it never exceeds 60.
    Text(if (q.isBlank()) "Canales populares" else "${shown.size} resultado(s)", color = textDim, fontSize = 12.sp)
    LazyColumn(Modifier.heightIn(max = 300.dp)) {
        // Channel ids must be unique within the shown list, since LazyColumn rejects duplicate
        // keys.
        items(shown, key = { it.id }) { live ->
            Text(live.name, Modifier.fillMaxWidth().clickable { onPick(live) }.padding(8.dp))
        }
    }
}
@Composable private fun liveSearchCloseButton(onDismiss: () -> Unit) = KcButton("Cerrar", primary = false, onClick = onDismiss)
