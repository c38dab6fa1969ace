package com.app.kclatinopremium.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.app.kclatinopremium.Account
import com.app.kclatinopremium.Settings

private fun readStringState(state: MutableState<String>): String = state.value

private fun readPinStepState(state: MutableState<PinStep>): PinStep = state.value

@Composable
private fun ColumnScope.meGroupContent(
    settings: Settings,
    vm: AppVM,
    context: Context,
    state: MutableState<String>,
    state1: MutableState<PinStep>,
) {
    MeRow(
        Icons.Filled.AccountCircle,
        "Información de usuario",
        null
    ) { setStringState(state, "info") }
    MeRow(
        Icons.Filled.Lock,
        "Control parental",
        if (settings.pin.isBlank()) "Sin PIN" else "PIN activo"
    ) {
        // With a PIN already set, the current one must be verified before it can be changed. With
        // none, setup starts directly.
        setPinStepState(state1, if (settings.pin.isBlank()) PinStep.Set else PinStep.VerifyChange)
    }
    MeSwitch(
        Icons.Filled.Tv,
        "Guía de programación (EPG)",
        checked = settings.isEpg,
        subtitle = "Quitarla ayuda a equipos de poca potencia."
    ) { on -> vm.saveSettings(settings.copy(isEpg = on)) }
    MeSwitch(
        Icons.Filled.VisibilityOff,
        "Ocultar contenido adulto",
        checked = settings.restricted,
        subtitle = "Para desactivarlo se pedirá el PIN."
    ) { on ->
        if (on && settings.pin.isBlank()) setPinStepState(state1, PinStep.Set)
        else if (!on && settings.pin.isNotBlank()) setPinStepState(state1, PinStep.Unlock)
        else vm.saveSettings(settings.copy(restricted = on))
    }
    MeSwitch(
        Icons.Filled.Vibration,
        "Vibración al tocar",
        checked = vm.haptic
    ) { on -> vm.updateHaptic(on) }
    MeSwitch(
        Icons.Filled.SignalWifiOff,
        "Avisar si no hay Wi-Fi",
        checked = vm.wifiAlert,
        subtitle = "Pregunta antes de reproducir con datos móviles."
    ) { on -> vm.updateWifiAlert(on) }
    MeRow(
        Icons.Filled.CleaningServices,
        "Limpiar caché",
        null
    ) { vm.clearCache(context) }
    MeRow(
        Icons.Filled.List,
        "Lista M3U (otros reproductores)",
        null
    ) { setStringState(state, "m3u") }
    MeRow(
        Icons.Filled.PrivacyTip,
        "Política de privacidad",
        null
    ) { openUrl(context, vm.api.protocolUrl()) }
}

@Composable
internal fun accountSection(account: Account?, vm: AppVM) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Without account data, the name stored in the session is shown.
        InfoLine("Usuario", account?.username ?: vm.session.userName)
        // The package line is left out when the plan is null or blank.
        account?.plan?.takeIf { it.isNotBlank() }?.let { InfoLine("Paquete", it) }
        InfoLine("Estado", account?.status ?: "—")
        // A blank expiry means the account never expires. A missing account or expiry shows a dash
        // instead.
        InfoLine("Vence", account?.expires?.ifBlank { "Sin vencimiento" } ?: "—")
        InfoLine("Conexiones", account?.let { "${it.activeConnections} / ${it.maxConnections}" } ?: "—")
        // The devices line appears only when the account sets a positive device limit.
        if (account != null && account.devicesMax > 0) {
            InfoLine("Dispositivos", "${account.devicesUsed} de ${account.devicesMax} en uso")
        }
        InfoLine("Este equipo", vm.session.deviceId.uppercase())
        Text("Para cambiar tu contraseña contacta a tu distribuidor.", color = textDim, fontSize = 12.sp)
    }
}

@Composable
internal fun closeSection(state: MutableState<String>) {
    KcButton(
        text = "Cerrar",
        onClick = { setStringState(state, "") },
        danger = true
    )
}
