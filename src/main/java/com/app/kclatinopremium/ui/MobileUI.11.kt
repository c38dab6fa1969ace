package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Accent colour for the menu row icons.
private val MAccent = Color(0xFFDC4800)

@Composable private fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The label takes the remaining width, pushing the value to the right edge.
        Text(label, Modifier.weight(1f), color = textDim)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable private fun MeGroup(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before clip and background, so the 14dp side margin stays transparent;
    // swapping the order would paint the margin too.
    Column(
        Modifier.padding(horizontal = 14.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(surface1)
    ) { content() }
}

@Composable private fun MeRow(icon: ImageVector, label: String, value: String = "", onClick: () -> Unit) {
    // The zero-radius shape keeps the row square; inside MeGroup, the group's clip supplies the
    // rounded outer corners.
    FocusBox(Modifier.fillMaxWidth(), RoundedCornerShape(0.dp), onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(22.dp), tint = MAccent)
            Spacer(Modifier.width(14.dp))
            Text(label, Modifier.weight(1f), fontSize = 15.sp)
            // Blank values, including the default empty string, show no trailing text, leaving
            // only the chevron.
            if (value.isNotBlank()) Text(value, color = textDim, fontSize = 12.sp)
            Icon(Icons.Filled.ChevronRight, null, tint = textDim)
        }
    }
}
