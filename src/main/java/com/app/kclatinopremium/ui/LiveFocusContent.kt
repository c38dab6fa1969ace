/*
 * Draws one focused live channel row: logo box, channel number, name and favourite button. The
 * constructor carries the Live, AppVM, shared selected-id state and a fav flag so the object can
 * serve as a Box content lambda; reading selId.intValue here recolors the name when the selection
 * changes.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.app.kclatinopremium.Live

internal class LiveFocusContent(
    private val live: Live,
    private val vm: AppVM,
    private val selId: MutableIntState,
    private val fav: Boolean
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(focusBox: BoxScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(6.dp)).background(surface2),
                contentAlignment = Alignment.Center
            ) {
                // A blank icon string leaves the 42 dp box empty, showing only its surface2
                // background, rather than requesting an image.
                if (live.icon.isNotBlank()) {
                    AsyncImage(
                        model = live.icon, contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(3.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Fixed 30 dp width keeps names aligned across rows whatever the number's digit count.
            Text(
                live.number.toString(),
                color = MAccent, fontSize = 12.sp,
                modifier = Modifier.width(30.dp)
            )
            // weight(1f) gives the name the leftover width, cutting long names to one ellipsized
            // line so the button stays visible.
            Text(
                live.name,
                color = if (live.id == selId.intValue) MAccent else Color.White,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Remembered per vm and live so the same LiveFavToggle instance is passed to
            // IconButton as its onClick until either changes.
            val favAction =
                remember(vm, live) { LiveFavToggle(vm, live) }
            // fav only selects the LiveFavIcon; the toggle itself goes through favAction.
            IconButton(favAction, Modifier.size(36.dp)) { LiveFavIcon(fav).invoke() }
        }
    }
}
