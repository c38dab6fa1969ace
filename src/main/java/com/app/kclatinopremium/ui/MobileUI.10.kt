package com.app.kclatinopremium.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.kclatinopremium.Account
import com.app.kclatinopremium.Settings

// Renewal content: support message, plus a QR code and an open button when a pay link exists.
@Composable
private fun PayContent(vm: AppVM, context: Context) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A missing info or pay link becomes an empty string, which the blank check below treats
        // as no link and hides the QR code and button.
        val payUrl = vm.info?.payUrl ?: ""
        // A blank support message counts as missing, so the default text is shown.
        val message = vm.info?.supportMsg?.takeIf { it.isNotBlank() }
            ?: "Contacta a tu distribuidor para renovar."
        Text(message, color = TextDim, fontSize = 14.sp)
        if (payUrl.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            QrImage(payUrl, 170)
            Spacer(Modifier.height(10.dp))
            KcButton("Abrir enlace", primary = false, onClick = { openUrl(context, payUrl) })
        }
    }
}

@Composable
private fun PayCloseButton(state: MutableState<String>) {
    // Setting the state to an empty string is how every close and cancel button here dismisses its
    // dialog.
    KcButton("Cerrar", outlined = true, onClick = { state.value = "" })
}

// M3U content: QR code of the list URL and a button that copies it to the clipboard.
@Composable
private fun M3uContent(account: Account?, context: Context, vm: AppVM) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null account and a missing URL both end in the "not available" branch.
        val m3uUrl = account?.m3uUrl ?: ""
        Text(
            "\u00dasala en otro reproductor. Cuenta como un dispositivo m\u00e1s.",
            color = TextDim,
            fontSize = 13.sp
        )
        if (m3uUrl.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            QrImage(m3uUrl, 160)
            Spacer(Modifier.height(8.dp))
            KcButton("Copiar lista", primary = false, onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("M3U", m3uUrl))
                vm.setToast("Lista copiada")
            })
        } else {
            Text("No disponible todav\u00eda.", color = TextDim)
        }
    }
}

@Composable
private fun M3uCloseButton(state: MutableState<String>) {
    KcButton("Cerrar", outlined = true, onClick = { state.value = "" })
}

// Confirms logout: closes the dialog, then logs out.
@Composable
private fun LogoutConfirmButton(vm: AppVM, state: MutableState<String>) {
    KcButton("Salir", outlined = true, onClick = {
        state.value = ""
        vm.logout()
    })
}

@Composable
private fun LogoutCancelButton(state: MutableState<String>) {
    KcButton("Cancelar", primary = false, onClick = { state.value = "" })
}

// Stores the new PIN, enables it and locks again.
private fun onPinSet(vm: AppVM, settings: Settings, state: MutableState<PinStep>, p: String) {
    // The new PIN is saved and enabled before relocking, so unlocking afterwards requires this PIN
    // straight away.
    vm.saveSettings(settings.copy(pin = p, pinEnabled = true))
    vm.setPinUnlocked(false)
    state.value = PinStep.None
}

// Checks the current PIN before letting a new one be set.
private fun onPinCheck(settings: Settings, vm: AppVM, state: MutableState<PinStep>, p: String) {
    // A wrong PIN only shows a toast and leaves the step unchanged, so the user can try again.
    if (p == settings.pin) {
        state.value = PinStep.Set
    } else {
        vm.setToast("PIN incorrecto")
    }
}
