/*
 * Draws the app's root UI with Compose from an AppVM's state: a loading view until the model is
 * ready, then one screen picked by the top of the route stack. Over that screen it stacks a
 * maintenance notice, a confirm-before-navigating dialog, the update dialog and a bottom download
 * bar. The top-level helpers cover the boot and notice screens, the update dialog driven by
 * vm.upState, and opening URLs.
 */
package com.app.kclatinopremium.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.app.kclatinopremium.AppInfo

/**
 * Raíz de la app:
 *  - Tema global KC
 *  - CompositionLocal `localIsTv` y `localHaptic` disponibles para toda la jerarquía
 *  - Barra inferior con el progreso de la actualización si no es forzada
 *  - Botón Atrás; el mantenimiento tiene prioridad sobre la actualización forzada
 */
@Composable
fun AppRoot(config: AppConfig) {
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so the model
    // outlives recompositions.
    val vm: AppVM = viewModel()
    // Keyed on Unit, init runs once when AppRoot enters composition; a different config passed in
    // later recompositions is never handed to the model.
    LaunchedEffect(Unit) { vm.init(config) }

    val ctx = LocalContext.current
    // Keyed on vm.toast, so each new non-null message restarts the effect. Resetting it to null
    // lets the same text show again later. The rerun that the reset triggers does nothing, because
    // let skips null.
    LaunchedEffect(vm.toast) {
        vm.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            vm.toast = null
        }
    }

    // Both locals are provided above KcTheme, so the Loading view and every screen read the same
    // values.
    CompositionLocalProvider(
        localIsTv provides config.isTv,
        localHaptic provides vm.haptic,
    ) {
        KcTheme {
            // While not ready, only Loading is drawn. The early return also skips back handling,
            // dialogs and the download bar.
            if (!vm.ready) { Loading(); return@KcTheme }

            // With a single route the handler is disabled, and Back falls through to the system's
            // default behaviour.
            BackHandler(enabled = vm.routes.size > 1) { vm.pop() }

            val info = vm.info
            val needsUpdate = vm.needsUpdate()
            // The !! is evaluated only when needsUpdate is true, because && short-circuits.
            val forcedUpdate = needsUpdate && info!!.force

            // Auto-abrir el diálogo de actualización cuando aplica (también forzadas).
            LaunchedEffect(needsUpdate) { if (needsUpdate) vm.showUpdate = true }

            // Every layer is placed in one Box, so the dialogs and the bottom bar overlay the
            // screen. The inset padding keeps content clear of system bars.
            Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                // Mantenimiento tiene prioridad sobre todo.
                if (info?.maintenance == true) {
                    // A blank maintenance message falls back to a default text. Retry re-runs
                    // vm.boot().
                    Notice(
                        "Mantenimiento",
                        info.maintenanceMsg.ifBlank { "Volvemos en unos minutos." },
                        "Reintentar"
                    ) { vm.boot() }
                } else if (forcedUpdate) {
                    // Pantalla vacía detrás del diálogo forzado.
                    Box(modifier = Modifier.fillMaxSize())
                } else {
                    // Boot, Login and Main are matched as values. The other routes are matched by
                    // type and passed to their screens, which read their arguments from them.
                    when (val top = vm.top) {
                        Route.Boot -> BootScreen(vm)
                        Route.Login -> LoginScreen(vm)
                        Route.Main -> MainScreen(vm)
                        is Route.Section -> SectionScreen(vm, top)
                        is Route.VodDetail -> VodDetailScreen(vm, top)
                        is Route.SeriesDetail -> SeriesDetailScreen(vm, top)
                        is Route.Player -> PlayerScreen(vm, top)
                    }
                }

                // Confirmación antes de abrir la ruta pendiente.
                vm.pendingRoute?.let {
                    // The dialog stays up while pendingRoute is non-null. Dismissing it or
                    // pressing Cancel clears it, and Continue leaves the decision to confirmData.
                    AlertDialog(
                        onDismissRequest = { vm.pendingRoute = null },
                        confirmButton = { KcButton("Continuar", autoFocus = true) { vm.confirmData() } },
                        dismissButton = { KcButton("Cancelar", primary = false) { vm.pendingRoute = null } },
                        title = { Text("Aviso") },
                        text = { Text("¿Deseas continuar?") },
                        containerColor = surface1,
                    )
                }

                // Diálogo actualización (normal o forzada).
                if (needsUpdate && info != null && !info.maintenance && (forcedUpdate ||
                        (vm.showUpdate && (vm.top is Route.Main || vm.top is Route.Login || vm.top is Route.Section)))
                ) {
                    // Reached only when an update is needed, info exists and maintenance is off. A
                    // forced update shows regardless of route or showUpdate. A normal one needs
                    // showUpdate and a Main, Login or Section top, so detail and player screens
                    // are never interrupted.
                    UpdateDialog(vm, info, forcedUpdate)
                }

                // Barra inferior con progreso cuando se minimizó el diálogo.
                if (vm.upState == UpState.Downloading && !vm.showUpdate && !forcedUpdate) {
                    // Shown only while a non-forced download continues after the dialog was
                    // hidden, for example with the background button.
                    Row(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(surface1)
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null percentage is shown as 0.
                        Text(
                            "Descargando actualización ${vm.updatePct ?: 0}%",
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp
                        )
                        // The percentage is scaled to the 0..1 range the indicator expects, so 45
                        // becomes 0.45.
                        LinearProgressIndicator(
                            progress = { (vm.updatePct ?: 0) / 100f },
                            modifier = Modifier.width(160.dp),
                            color = accent
                        )
                    }
                }
            }
        }
    }
}

/**
 * Blank URLs are ignored. FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. Any
 * failure, such as no app handling the URI, is swallowed, so the caller gets no signal.
 */
fun openUrl(ctx: Context, url: String) {
    if (url.isBlank()) return
    try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
        // sin navegador compatible
    }
}

@Composable
fun BootScreen(vm: AppVM) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            vm.cfg.appName,
            color = accent,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // A null bootError means boot is still running and a spinner shows. Otherwise the error
        // text and a retry button that calls vm.boot() are shown.
        val err = vm.bootError
        if (err == null) {
            CircularProgressIndicator(color = accent)
        } else {
            Text(err, modifier = Modifier.padding(horizontal = 32.dp), color = textDim, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            KcButton("Reintentar") { vm.boot() }
        }
    }
}

/**
 * Full-screen centred title, message and one action button. AppRoot uses it for maintenance with a
 * retry action.
 */
@Composable
fun Notice(title: String, msg: String, button: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(msg, color = textDim, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        KcButton(button, onClick = onClick)
    }
}

@Composable
fun UpdateDialog(vm: AppVM, info: AppInfo, forced: Boolean) {
    val ctx = LocalContext.current
    // Text is chosen in order: the changelog, then updateMsg, then a default, each used only when
    // the previous one is blank.
    val message = info.changelog.ifBlank { info.updateMsg }.ifBlank { "Hay una versión nueva disponible." }
    // Bytes are converted to MiB, so 15728640 gives "15.0 MB"; a size of zero or less omits the
    // text. format uses the default locale, so the decimal separator may be a comma.
    val sizeText = if (info.size > 0) "  ·  %.1f MB".format(info.size / 1_048_576f) else ""
    // Back or tapping outside closes the dialog only when the update is not forced and no download
    // is running.
    AlertDialog(
        onDismissRequest = { if (!forced && vm.upState != UpState.Downloading) vm.showUpdate = false },
        title = { Text("Nueva versión ${info.versionName}$sizeText") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(message, fontSize = 14.sp)
                // The body below the message depends on the download state; Idle adds nothing.
                when (vm.upState) {
                    UpState.Downloading -> {
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(
                            progress = { (vm.updatePct ?: 0) / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = accent
                        )
                        Text("Descargando ${vm.updatePct ?: 0}%",
                            color = textDim, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                    UpState.Failed -> {
                        Spacer(Modifier.height(12.dp))
                        Text(vm.upError ?: "Falló la descarga.",
                            color = Color(0xFFFF6B6B), fontSize = 13.sp)
                    }
                    UpState.Ready -> {
                        Spacer(Modifier.height(12.dp))
                        Text("Descarga completa y verificada.",
                            color = textDim, fontSize = 13.sp)
                    }
                    UpState.Idle -> {}
                }
                if (forced) {
                    Text("Esta actualización es obligatoria.",
                        color = accent, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 10.dp))
                }
            }
        },
        confirmButton = {
            when (vm.upState) {
                // Idle and Failed both start a download, Downloading offers cancel, and Ready
                // installs. Each action button takes initial focus.
                UpState.Idle -> KcButton("Actualizar", autoFocus = true) { vm.startUpdate(ctx) }
                UpState.Downloading -> KcButton("Cancelar descarga", primary = false, autoFocus = true) { vm.cancelUpdate() }
                UpState.Failed -> KcButton("Descargar de nuevo", autoFocus = true) { vm.startUpdate(ctx) }
                UpState.Ready -> KcButton("Instalar ahora", autoFocus = true) { vm.installUpdate(ctx) }
            }
        },
        dismissButton = {
            if (vm.upState == UpState.Downloading && !forced) {
                // This only hides the dialog while the download keeps running, which lets AppRoot
                // show its bottom progress bar.
                KcButton("Segundo plano", primary = false) { vm.showUpdate = false }
            } else if (!forced && vm.upState != UpState.Downloading) {
                // A forced update never gets a dismiss button, so the dialog cannot be closed from
                // here.
                KcButton("Más tarde", primary = false) { vm.showUpdate = false }
            }
        },
        containerColor = surface1
    )
}
