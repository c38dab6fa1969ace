/*
 * Shows one tab as a standalone screen: a back button and the tab's label on top, and the tab's
 * content below in the remaining height. The route's tab picks the content, and its mode is passed
 * on only where a tab uses it.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

@Composable
fun SectionScreen(vm: AppVM, r: Route.Section) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FocusBox(shape = CircleShape, onClick = { vm.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", Modifier.padding(10.dp)) }
            Text(r.tab.label, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
        }
        // weight(1f) gives the content all the height left under the header row.
        Box(Modifier.weight(1f)) {
            // The route's mode reaches only two tabs: Live shows only 24/7 channels when the mode
            // is "247", and MyList receives it as its starting list. Movies and Series share
            // MediaTab, with the "vod" and "series" types.
            when (r.tab) {
                Tab.Home -> HomeTab(vm)
                Tab.Live -> LiveTab(vm, only247 = r.mode == "247")
                Tab.Movies -> MediaTab(vm, "vod")
                Tab.Series -> MediaTab(vm, "series")
                Tab.Search -> SearchTab(vm)
                Tab.MyList -> MyListTab(vm, r.mode)
                Tab.Settings -> SettingsTab(vm)
            }
        }
    }
}
