package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val MAccent = Color(0xFFDC4800)

@Composable
private fun MeSwitch(
    icon: ImageVector,
    label: String,
    checked: Boolean,
    hint: String = "",
    onChange: (Boolean) -> Unit
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label beside the icon already describes the row.
            Icon(icon, null, Modifier.size(22.dp), tint = MAccent)
            Spacer(Modifier.width(14.dp))
            // Weight takes the leftover width, keeping the switch at the row's end.
            Text(label, Modifier.weight(1f), fontSize = 15.sp)
            Switch(
                checked, onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = MAccent
                )
            )
        }
        // Whitespace-only hints are skipped too, so the default "" adds no empty line.
        if (hint.isNotBlank())
            // The 36.dp start inset equals the 22.dp icon plus the 14.dp spacer, so the hint lines
            // up under the label text.
            Text(hint, color = textDim, fontSize = 11.sp, modifier = Modifier.padding(start = 36.dp))
    }
}
