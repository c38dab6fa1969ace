/*
 * Shows the sign-in screen, which offers two ways in: a device activation code with a QR link, and
 * a username and password form. A background effect asks vm.api.deviceLink() every three seconds
 * and calls vm.onLoggedIn() once the device is linked. The status text it writes is passed down to
 * the activation card. On TV the code card and the form sit side by side. Otherwise the form comes
 * first and the code card appears behind a toggle.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.app.kclatinopremium.ApiException
import com.app.kclatinopremium.core.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(vm: AppVM) {
    val isTv = localIsTv.current
    // Uppercased once here, so the printed code and the code inside the QR link always match.
    val deviceId = vm.session.deviceId.uppercase()
    // Kept at screen level because the polling loop writes it and whichever ActivationCard is
    // shown reads it.
    var status by remember { mutableStateOf("Esperando activación…") }

    // Polling de la vinculación del device
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts the loop once when the screen enters composition and cancels
        // it when the screen leaves. Apart from that, only a successful link ends it.
        while (true) {
            // Waiting before the request means the first check happens three seconds after the
            // screen appears, not immediately.
            delay(3_000)
            try {
                val me = vm.api.deviceLink()
                // A null result means the device is not linked yet, so the waiting message is put
                // back.
                if (me != null) {
                    vm.onLoggedIn()
                    // Stops polling after the switch to the logged-in state, so no further
                    // requests are sent.
                    break
                } else status = "Esperando activación…"
            } catch (e: ApiException) {
                // Only ApiException messages reach the user. Any other exception leaves the status
                // as it was and waits for the next round.
                status = e.message ?: "Error"
            } catch (e: Exception) {
                // se reintenta en la próxima vuelta
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Fondo (banner de la app, o recurso local)
        val banner = vm.info?.themes?.firstOrNull()
        if (banner != null) {
            AsyncImage(
                model = banner, contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.4f),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.bg_login),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // A translucent black scrim over either background keeps the text readable. The alpha byte
        // 0x99 is 153 of 255, about 60% opacity.
        Box(Modifier.fillMaxSize().background(Color(0x99000000)))

        if (isTv) {
            // Both columns have weight 1f, so after the 48 dp gap they split the width equally.
            Row(
                Modifier.fillMaxSize().padding(48.dp),
                horizontalArrangement = Arrangement.spacedBy(48.dp),
            ) {
                // Izquierda: activación por código/QR
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { ActivationCard(vm, deviceId, status, qrSize = 210) }

                // Derecha: usuario + contraseña
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                    PasswordForm(vm)
                }
            }
        } else {
            // Móvil: usuario+contraseña primero; código como alternativa colapsable
            var showCode by remember { mutableStateOf(false) }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(56.dp))
                Text(vm.cfg.appName, color = accent, fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Text("Entretenimiento sin límites", color = textDim, fontSize = 14.sp)
                Spacer(Modifier.height(36.dp))
                PasswordForm(vm)
                Spacer(Modifier.height(18.dp))
                TextButton(onClick = { showCode = !showCode }) {
                    Text(if (showCode) "Ocultar activación por código" else "¿Sin usuario? Activar con código",
                        color = accent)
                }
                // The card is composed only while toggled on, and it uses a smaller QR here: 170
                // instead of 210 on TV.
                if (showCode) {
                    Spacer(Modifier.height(8.dp))
                    ActivationCard(vm, deviceId, status, qrSize = 170)
                }
            }
        }
    }
}

@Composable
private fun ActivationCard(vm: AppVM, code: String, status: String, qrSize: Int) {
    Text(vm.cfg.appName, color = accent, fontSize = 28.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center)
    Spacer(Modifier.height(6.dp))
    Text("Activa este dispositivo", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Text("Escanea el QR con tu teléfono y escribe tu usuario y contraseña. " +
            "También puedes darle este código a tu proveedor.",
        color = textDim, fontSize = 13.sp, textAlign = TextAlign.Center)
    Spacer(Modifier.height(14.dp))
    // Trimming trailing slashes avoids a double slash. For example, a base of "api/" and code AB12
    // give "api/activar?code=AB12".
    val url = vm.cfg.apiBase.trimEnd('/') + "/activar?code=$code"
    QrImage(url, qrSize)
    Spacer(Modifier.height(12.dp))
    // Splits the code into groups of four for reading aloud. For example, "ABCD1234EF" is shown as
    // "ABCD 1234 EF".
    Text(code.chunked(4).joinToString(" "), color = accent, fontSize = 30.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
    Spacer(Modifier.height(6.dp))
    Text(status, color = textDim, fontSize = 13.sp)
}

@Composable
private fun PasswordForm(vm: AppVM) {
    // Field, busy and error state belong to this form instance and start empty each time it enters
    // composition.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the form's composition, so a pending login is cancelled if the form
    // leaves the screen.
    val scope = rememberCoroutineScope()

    Column(
          Modifier.fillMaxWidth()
            .background(surface1.copy(alpha = 0.9f), RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("¿Ya tienes usuario?", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Usuario") })
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Contraseña") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))
        KcButton(
            text = if (busy) "Entrando…" else "Iniciar sesión",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (busy) return@KcButton
                if (user.isBlank() || pass.isBlank()) {
                    error = "Escribe usuario y contraseña."; return@KcButton
                }
                busy = true; error = null
                scope.launch {
                    try {
                        // Only the username is trimmed; the password is sent exactly as typed.
                        // onLoggedIn runs only if login returns without throwing.
                        vm.api.login(user.trim(), pass)
                        vm.onLoggedIn()
                    } catch (e: Exception) {
                        // Any failure shows its message. An exception without a message sets error
                        // to null, so nothing is shown.
                        error = e.message
                    }
                    // Reached after both success and failure, so the button label always returns
                    // to "Iniciar sesión".
                    busy = false
                }
            },
        )
    }
}
