/*
 * Draws one programme row of the guide list: the start time in a fixed-width column, the title
 * with an optional one-line description, and a trailing badge. The caller supplies the time format
 * and both flags. When both flags are true, the live badge wins over the replay badge.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.kclatinopremium.EpgFull
import java.text.SimpleDateFormat
import java.util.Date

// Contenido de cada slot del LazyColumn (hora / título / badge)
internal class GuideRowContent(
    private val hm: SimpleDateFormat,
    private val e: EpgFull,
    private val isNow: Boolean,
    private val canReplay: Boolean
) {
    @Composable
    fun invoke(scope: BoxScope) {
        Row(Modifier.fillMaxWidth().padding(10.dp), Arrangement.Start, Alignment.CenterVertically) {
            // Start is epoch seconds, scaled to milliseconds for Date; the fixed 56dp width keeps
            // times aligned across rows.
            Text(hm.format(Date(e.start * 1000L)), Modifier.width(56.dp),
                color = accent, fontSize = 13.sp)
            Column(Modifier.weight(1f)) {
                Text(e.title, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Blank or whitespace-only descriptions are skipped, so no empty second line is
                // drawn.
                if (e.description.isNotBlank())
                    Text(e.description, color = textDim, fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Rows that are neither live nor replayable get no badge.
            if (isNow) Text("● EN VIVO", color = accent, fontSize = 11.sp)
            else if (canReplay) Text("↺ Ver", color = accent, fontSize = 12.sp)
        }
    }
}
