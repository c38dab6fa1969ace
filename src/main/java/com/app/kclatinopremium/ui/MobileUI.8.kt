package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Theme
private val MBg = Color(0xFF14161D)
val MAccent = Color(0xFFDC4800)

@Composable
private fun MMe(vm: AppVM) {
    val ctx = LocalContext.current
    // acc stays null until the load reaches UiState.Ok, so while loading or after an error the
    // header falls back to session values.
    val accState = rememberLoad("macc", { vm.api.account() })
    val acc = (accState.state as? UiState.Ok)?.v

    // An empty string means no dialog. The keys "logout", "m3u", "pay" and "info" pick the dialog
    // below, and any other value shows none.
    val panel = remember { mutableStateOf("") }
    val pinPanel = remember { mutableStateOf(PinStep.None) }

    val s = vm.settings

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF3A1A0A), MBg)))
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(surface2),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Person,
                        null,
                        Modifier.size(40.dp),
                        tint = MAccent,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    // A non-blank session name wins over the loaded account username. "Usuario" is
                    // shown only when both are missing or blank.
                    Text(
                        vm.session.userName.ifBlank { acc?.username ?: "Usuario" },
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // If the account loaded but its expiry is blank, this shows "Sin vencimiento".
                    // If there is no account or no expiry field, the session expiry is used, and
                    // "—" when that is blank too.
                    Text(
                        "Vigencia: " +
                            (acc?.expires?.ifBlank { "Sin vencimiento" } ?: vm.session.expires.ifBlank { "—" }),
                        color = textDim,
                        fontSize = 13.sp,
                    )
                    // The warning shows only when daysLeft is non-null and 7 or less. A negative
                    // value means already expired, and 0 still reads "Vence en 0 día(s)".
                    vm.daysLeft()?.takeIf { it <= 7 }?.let {
                        Text(
                            if (it < 0) "Tu cuenta venció" else "Vence en $it día(s)",
                            color = MAccent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        Text(
            "Gracias por elegir ${vm.cfg.appName}.",
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = textDim,
            fontSize = 12.sp,
        )

        MeGroup {
            // Keying remember on vm keeps the same lambda across recompositions, so the row is not
            // recomposed just because the callback changed.
            MeRow(Icons.Filled.History, "Historial", onClick = remember(vm) { { vm.push(Route.Section(Tab.MyList, "hist")) } })
            MeRow(Icons.Filled.Favorite, "Favoritos", onClick = remember(vm) { { vm.push(Route.Section(Tab.MyList, "fav")) } })
            MeRow(
                Icons.Filled.ShoppingCart,
                "Renovar / Comprar",
                onClick = remember { { panel.value = "pay" } },
            )
            // A null updatePct while downloading is shown as 0%.
            MeRow(
                Icons.Filled.SystemUpdate,
                "Buscar actualización",
                subtitle = if (vm.upState == UpState.Downloading) "Descargando ${vm.updatePct ?: 0}%" else "v${vm.cfg.versionName}",
                onClick = remember(vm) {
                    {
                        // During a download, tapping reopens the progress dialog instead of
                        // starting a second check.
                        if (vm.upState == UpState.Downloading) {
                            vm.showUpdate = true
                        } else {
                            vm.checkUpdateNow()
                        }
                    }
                },
            )
        }

        Text(
            "Configuración",
            Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp),
            color = textDim,
            fontSize = 13.sp,
        )
        MeGroup {
            settingsItems(s, vm, ctx, panel, pinPanel)
        }

        Spacer(Modifier.height(14.dp))
        KcButton(
            "Cerrar sesión",
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            onClick = remember { { panel.value = "logout" } },
        )
        Spacer(Modifier.height(24.dp))
    }

    // Closing a dialog resets panel to "", which removes it from composition.
    when (panel.value) {
        "logout" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { logoutConfirm(vm, panel) },
                dismissButton = { logoutDismiss(panel) },
                title = { Text("¿Cerrar sesión?") },
                text = { Text("Tendrás que volver a ingresar tus datos.") },
                containerColor = surface1,
            )
        "m3u" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { m3uConfirm(panel) },
                title = { Text("Lista / Acceso") },
                text = { m3uText(acc, ctx, vm) },
                containerColor = surface1,
            )
        "pay" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { payConfirm(panel) },
                title = { Text("Renovar / Comprar") },
                text = { payText(vm, ctx) },
                containerColor = surface1,
            )
        "info" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { infoConfirm(panel) },
                title = { Text("Información técnica") },
                text = { infoText(acc, vm) },
                containerColor = surface1,
            )
    }

    // pinPanel is separate from panel, so a PIN dialog can show at the same time as one of the
    // panel dialogs.
    when (pinPanel.value) {
        PinStep.Set ->
            PinDialog(
                "Crea un PIN de 4 dígitos",
                remember { { pinPanel.value = PinStep.None } },
                remember(vm, s) { { setPin(vm, s, pinPanel, it) } },
            )
        PinStep.VerifyChange ->
            PinDialog(
                "Introduce tu PIN actual",
                remember { { pinPanel.value = PinStep.None } },
                remember(s, vm) { { verifyPin(s, vm, pinPanel, it) } },
            )
        PinStep.Unlock ->
            PinDialog(
                "Introduce tu PIN para desactivar",
                remember { { pinPanel.value = PinStep.None } },
                remember(s, vm) {
                    {
                        // A wrong PIN only toasts and leaves pinPanel at Unlock, so the dialog
                        // stays open for another try. A match unlocks for this session and turns
                        // the PIN off in saved settings.
                        if (it == s.pin) {
                            vm.pinUnlocked = true
                            vm.saveSettings(s.copy(pinEnabled = false))
                            pinPanel.value = PinStep.None
                        } else {
                            vm.toast = "PIN incorrecto"
                        }
                    }
                },
            )
        PinStep.None -> Unit
    }
}

@Composable
private fun MeGroup(content: @Composable ColumnScope.() -> Unit) {
    // Clipping before background makes the surface colour follow the rounded corners.
    Column(
        Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface1),
    ) { content() }
}

@Composable
private fun MeRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MAccent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        // The weight lets the text take the free space, which pins the chevron to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp)
            if (subtitle != null) {
                Text(subtitle, color = textDim, fontSize = 12.sp)
            }
        }
        Icon(Icons.Filled.ChevronRight, null, tint = textDim, modifier = Modifier.size(20.dp))
    }
}
