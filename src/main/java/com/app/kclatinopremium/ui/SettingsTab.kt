/*
 * Renders the settings screen as one scrollable column of cards. The cards show account details
 * loaded once under the key "account", playback and parental-control switches, optional renewal
 * and M3U sections, and app info with update, cache and terms actions. Every settings change is
 * written back by passing a copy of the current settings to saveSettings. Two remembered flags,
 * pinMode and confirmLogout, decide which dialogs are drawn after the column, so they reset when
 * the screen leaves composition. PinDialog only collects exactly four digits; each caller decides
 * what a match means.
 */
package com.app.kclatinopremium.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun SettingsTab(vm: AppVM) {
    val ctx = LocalContext.current
    // The same loader state is read twice: by the account card, and again to decide whether the
    // M3U section appears. Both therefore always reflect the same result.
    val account = rememberLoad("account") { vm.api.account() }
    val scope = rememberCoroutineScope()
    // Selects which PIN dialog is open; None draws no dialog.
    var pinMode by remember { mutableStateOf(PinMode.None) }
    var confirmLogout by remember { mutableStateOf(false) }
    // This is a snapshot for the current composition. Every callback builds new settings with
    // s.copy, so the untouched fields keep the values shown on screen.
    val s = vm.settings

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Mi cuenta", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Card {
            when (val st = account.state) {
                // Loading shows a small spinner, an error shows only its message, and success
                // lists the account fields.
                UiState.Loading -> CircularProgressIndicator(Modifier.size(24.dp), color = accent)
                is UiState.Err -> Text(st.msg, color = textDim)
                is UiState.Ok -> {
                    val a = st.v
                    Row("Usuario", a.username)
                    Row("Estado", a.status)
                    if (a.plan.isNotBlank()) Row("Paquete", a.plan)
                    Row("Vence", a.expires.ifBlank { "Sin vencimiento" })
                    // The devices row is hidden unless devicesMax is positive. For example, used 2
                    // and max 3 reads "2 de 3 en uso".
                    if (a.devicesMax > 0) Row("Dispositivos", "${a.devicesUsed} de ${a.devicesMax} en uso")
                    Row("Conexiones", "${a.activeConnections} / ${a.maxConnections}")
                    val days = vm.daysLeft()
                    // A null result from daysLeft shows no warning. Otherwise any value up to 7
                    // warns, including 0: days 3 gives "vence en 3 día(s)", and days -1 gives the
                    // expired text.
                    if (days != null && days <= 7) {
                        Text(
                            if (days < 0) "Tu cuenta ya venció." else "Tu cuenta vence en $days día(s).",
                            color = accent, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                }
            }
        }

        Text("Reproducción", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Card {
            SwitchRow("Mostrar guía de programación (EPG)", s.isEpg) {
                vm.saveSettings(s.copy(isEpg = it))
            }
        }

        Text("Control parental", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Card {
            // Enabling without a PIN asks for one first; disabling with a PIN requires entering it.
            SwitchRow("Ocultar contenido adulto", s.restricted) {
                // When the switch asks for a PIN, it is not saved here. The Set dialog saves
                // restricted = true together with the new PIN, and the UnlockToggle dialog saves
                // false only after a match. The remaining cases save directly: turning on with a
                // PIN already set, or turning off with no PIN.
                if (it && s.pin.isBlank()) pinMode = PinMode.Set
                else if (!it && s.pin.isNotBlank()) pinMode = PinMode.UnlockToggle
                else vm.saveSettings(s.copy(restricted = it))
            }
            Spacer(Modifier.height(8.dp))
            KcButton(
                if (s.pin.isBlank()) "Crear PIN" else "Cambiar PIN",
                primary = false,
                onClick = { pinMode = if (s.pin.isBlank()) PinMode.Set else PinMode.Verify }
            )
            if (s.restricted) Text(
                if (vm.pinUnlocked) "Desbloqueado en esta sesión." else "Bloqueo activo.",
                color = textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)
            )
        }

        // A missing info object becomes an empty URL, so the blank checks below cover both cases.
        val payUrl = vm.info?.payUrl ?: ""
        val support = vm.info?.supportMsg
        // The section appears if either part is present; each part then checks its own value.
        if (payUrl.isNotBlank() || !support.isNullOrBlank()) {
            Text("Renovar o comprar", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Card {
                vm.info?.supportMsg?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = textDim)
                }
                if (payUrl.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    SpacedRow {
                        QrImage(payUrl, size = 150)
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Escanea el código con tu teléfono", color = textDim, fontSize = 13.sp)
                            KcButton("Abrir enlace", primary = false) { openUrl(ctx, payUrl) }
                        }
                    }
                }
            }
        }

        // The safe cast gives null while the account is loading or failed, which hides the whole
        // M3U section.
        val acc = (account.state as? UiState.Ok)?.v
        if (acc != null && acc.m3uUrl.isNotBlank()) {
            Text("Lista M3U (Smart TV u otro reproductor)", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Card {
                Text(
                    "Usa esta lista en otro reproductor. Cuenta como un dispositivo más (límite: ${acc.maxConnections}).",
                    color = textDim, fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                SpacedRow {
                    QrImage(acc.m3uUrl, size = 150)
                    // weight(1f) gives the URL column the width left beside the 150-size QR image.
                    // Long URLs stop at four lines with an ellipsis.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            acc.m3uUrl, color = textDim, fontSize = 11.sp,
                            maxLines = 4, overflow = TextOverflow.Ellipsis
                        )
                        KcButton("Copiar lista", primary = false) {
                            // Puts the URL on the system clipboard as plain text labelled "M3U",
                            // then shows a toast.
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("M3U", acc.m3uUrl))
                            vm.toast = "Lista copiada"
                        }
                    }
                }
            }
        }

        Text("Acerca de", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Card {
            Row("Versión", vm.cfg.versionName)
            Row("Plataforma", if (vm.cfg.isTv) "Android TV" else "Móvil")
            Spacer(Modifier.height(8.dp))
            SpacedRow {
                KcButton(
                    if (vm.upState == UpState.Downloading) "Descargando ${vm.updatePct ?: 0}%" else "Buscar actualización",
                    primary = false,
                    onClick = { scope.launch { checkForUpdate(vm) } }
                )
                KcButton("Limpiar caché", primary = false) { vm.clearCache(ctx) }
            }
            Spacer(Modifier.height(8.dp))
            SpacedRow {
                KcButton("Términos y condiciones", primary = false) { openUrl(ctx, vm.api.protocolUrl()) }
            }
        }

        KcButton("Cerrar sesión", modifier = Modifier.fillMaxWidth(),
            onClick = { confirmLogout = true })

        Spacer(Modifier.height(24.dp))
    }

    // This dialog sits outside the scrolling column and stays up while confirmLogout is true.
    // "Salir" clears the flag before calling logout.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                KcButton("Salir", onClick = { confirmLogout = false; vm.logout() })
            },
            dismissButton = { KcButton("Cancelar", primary = false, onClick = { confirmLogout = false }) },
            title = { Text("Cerrar sesión") },
            text = { Text("¿Seguro que quieres salir de tu cuenta?") }
        )
    }

    // Each PIN mode draws its own PinDialog. Because every branch is a different call site,
    // switching from Verify to Set opens Set with an empty field.
    when (pinMode) {
        PinMode.None -> {}
        PinMode.Set -> PinDialog(
            title = "Crea un PIN de 4 dígitos",
            onDismiss = { pinMode = PinMode.None },
            onOk = { vm.saveSettings(s.copy(pin = it, restricted = true)); vm.pinUnlocked = false; pinMode = PinMode.None }
        )
        PinMode.UnlockToggle -> PinDialog(
            title = "Introduce tu PIN para desactivar",
            onDismiss = { pinMode = PinMode.None },
            onOk = {
                if (it == s.pin) { vm.pinUnlocked = true; vm.saveSettings(s.copy(restricted = false)); pinMode = PinMode.None }
                else vm.toast = "PIN incorrecto"
            }
        )
        PinMode.Verify -> PinDialog(
            title = "Introduce tu PIN actual",
            onDismiss = { pinMode = PinMode.None },
            onOk = {
                if (it == s.pin) pinMode = PinMode.Set
                else vm.toast = "PIN incorrecto"
            }
        )
    }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(surface1, RoundedCornerShape(14.dp)).padding(16.dp),
        content = content
    )
}

@Composable
private fun Row(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The label takes all remaining width, which pushes the value to the right edge.
        Text(label, modifier = Modifier.weight(1f), color = textDim)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SpacedRow(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // Horizontal row with 10dp gaps, used to pair buttons or a QR image with its text.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // The switch shows only the checked value passed in. If a callback opens a dialog instead
        // of saving, the switch stays where it was.
        Switch(
            checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = accent)
        )
    }
}

@Composable
fun PinDialog(title: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    // Local to one dialog call site, so each dialog opens with an empty field.
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { if (it.length <= 4 && it.all { c -> c.isDigit() }) pin = it },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
        },
        confirmButton = { KcButton("Aceptar", onClick = { if (pin.length == 4) onOk(pin) }) },
        dismissButton = { KcButton("Cancelar", primary = false, onClick = onDismiss) }
    )
}
