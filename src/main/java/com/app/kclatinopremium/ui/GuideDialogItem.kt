package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.app.kclatinopremium.EpgFull
import java.text.SimpleDateFormat

/**
 * Row of the guide list; the hm formatter is passed on to GuideRowContent to render this entry.
 */
class GuideDialogItem(
    private val items: List<EpgFull>,
    private val nowSec: Long,
    private val onReplay: (String, String) -> Unit,
    private val item: PlayItem,
    private val vm: AppVM,
    private val hm: SimpleDateFormat
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // The end is exclusive: for start 100 and end 200, nowSec 200 is no longer the current
        // entry.
        val isNow = nowSec in entry.start until entry.end
        // A past entry can be replayed only if it is archived and has a replay URL
        val canReplay = entry.archive && entry.replayUrl.isNotBlank() && entry.end < nowSec
        FocusBox(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
            shape = RoundedCornerShape(8.dp),
            bg = if (isNow) surface2 else Color.Transparent,
            onClick = remember(canReplay, onReplay, entry, item, vm, isNow, nowSec) {
                // Every value the action reads is a remember key, so a changed entry or time
                // rebuilds it.
                ReplayOrToastAction(canReplay, onReplay, entry, item, vm, isNow, nowSec)
            }
        ) {
            GuideRowContent(hm, entry, isNow, canReplay).invoke(this)
        }
    }
}
