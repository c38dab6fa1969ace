package com.app.kclatinopremium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.app.kclatinopremium.Cat
import com.app.kclatinopremium.Live

// Live-channel screen content: player, category row, channel list, search dialog and guide dialog.
@Composable private fun MLiveContent(vm: AppVM,pair:Pair<List<Cat>,List<Live>>) {
    val (liveCats,allLives)=pair
    // Only sel and lastLive are saveable. The dialog flags reset on recreation, closing any open
    // dialog.
    var sel by rememberSaveable {mutableStateOf("")};var lastLive by rememberSaveable{mutableIntStateOf(vm.session.lastLive)};var searchOpen by remember{mutableStateOf(false)};var guideOpen by remember{mutableStateOf(false)};val visible=liveCats.filter{vm.catAllowed(it)};val visibleIds=visible.map{it.id}.toSet()
    // An empty category list skips the category check, so every name-allowed channel shows.
    // Otherwise channels in hidden categories are dropped. sel "" means all channels and "fav"
    // means favourites.
    val lives=allLives.filter{vm.nameAllowed(it.name)&&(it.categoryId in visibleIds||liveCats.isEmpty())&&when(sel){""->true;"fav"->vm.isFav("live",it.id);else->it.categoryId==sel}}
    // Looked up in allLives, not lives, so the player keeps its channel when the category or
    // favourites filter hides it.
    val livePlaying=allLives.firstOrNull{it.id==lastLive}
    Column(Modifier.fillMaxSize()) {
        // Replay passes the filtered list when the channel is still in it. If a filter hides the
        // channel, the full list is passed instead, and the index stays valid because livePlaying
        // came from allLives.
        LiveInline(vm,livePlaying,{guideOpen=true},{livePlaying?.let{i->val li=lives.indexOfFirst{it.id==i.id};if(li>=0)vm.playLive(lives,li)else{val ai=allLives.indexOf(i);vm.playLive(allLives,ai)}}})
        Row(Modifier.fillMaxWidth().padding(start = 4.dp),verticalAlignment=Alignment.CenterVertically){
            LazyRow(Modifier.weight(1f),contentPadding=PaddingValues(horizontal=8.dp,vertical=8.dp),horizontalArrangement=Arrangement.spacedBy(8.dp)) { items(visible,key={it.id}){cat->TextButton(onClick={sel=cat.id}){Text(cat.name)}} }
            IconButton(onClick={searchOpen=true}){Icon(Icons.Default.Search,null)}
        }
        if(lives.isEmpty())Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){Text("No hay canales aquí.",color=textDim)}
        else LazyColumn(Modifier.weight(1f),contentPadding=PaddingValues(horizontal=10.dp,vertical=4.dp),verticalArrangement=Arrangement.spacedBy(4.dp)){items(lives,key={it.id}){live->Text(live.name,Modifier.fillMaxWidth().clickable{lastLive=live.id;vm.playLive(lives,lives.indexOf(live))})}}
    }
    // Search ignores the category filter but keeps the name filter, and plays a one-item list.
    if(searchOpen)LiveSearchDialog(allLives.filter{vm.nameAllowed(it.name)},{searchOpen=false},{live->lastLive=live.id;vm.playLive(listOf(live),0);searchOpen=false})
    if(guideOpen)livePlaying?.let{live->GuideDialog(vm,PlayItem(live.name,live.url,"live",live.id,live.icon,number=live.number),{guideOpen=false},{_,_->guideOpen=false})}
}
