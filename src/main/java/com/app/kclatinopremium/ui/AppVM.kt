/*
 * Holds the app-wide UI state as Compose-observable properties and drives navigation through a
 * route stack whose last entry is the visible screen. init must run first: it creates the Api,
 * copies stored preferences from the session and starts boot, which loads server info and the
 * account to choose between Login, Main or staying on Boot with an error. Favourites and settings
 * change locally first and revert if the server call fails, with user-facing results reported
 * through toast. Updates download in a cancellable job whose state and percentage feed the update
 * dialog, then install as soon as the download completes.
 */
package com.app.kclatinopremium.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.app.kclatinopremium.Account
import com.app.kclatinopremium.Api
import com.app.kclatinopremium.ApiException
import com.app.kclatinopremium.AppInfo
import com.app.kclatinopremium.Cat
import com.app.kclatinopremium.Live
import com.app.kclatinopremium.Media
import com.app.kclatinopremium.Session
import com.app.kclatinopremium.Settings
import com.app.kclatinopremium.Updater
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppVM(app: Application) : AndroidViewModel(app) {
    lateinit var cfg: AppConfig
    lateinit var api: Api
    val session = Session(app)

    /**
     * Starts with Boot, and every reset below clears then adds one route, so top never hits an
     * empty list.
     */
    val routes = mutableStateListOf<Route>(Route.Boot)
    val top get() = routes.last()

    var haptic by mutableStateOf(true)
    var wifiAlert by mutableStateOf(false)
    /**
     * Never reset, not even by logout, so once confirmed no further mobile-data warnings appear
     * while this ViewModel lives.
     */
    private var dataOk = false          // ya aceptó usar datos móviles en esta sesión
    var pendingRoute: Route? by mutableStateOf(null)
    var ready by mutableStateOf(false)
    var info by mutableStateOf<AppInfo?>(null)
    var bootError by mutableStateOf<String?>(null)
    var settings by mutableStateOf(Settings(true, "", false))
    var pinUnlocked by mutableStateOf(false)
    var favs by mutableStateOf<Set<String>>(emptySet())
    var toast by mutableStateOf<String?>(null)

    // actualización en curso
    var updatePct by mutableStateOf<Int?>(null)
    var upState by mutableStateOf(UpState.Idle)
    var upError by mutableStateOf<String?>(null)
    private var upFile: File? = null
    var showUpdate by mutableStateOf(false)     // diálogo de actualización
    var account by mutableStateOf<Account?>(null)
    private var upJob: Job? = null

    // Filtro de adultos: términos típicos en nombres de categorías/canales/películas.
    private val adult = Regex("adult|xxx|\\+18|18\\+|porn|er[óo]tic|sexo|sexy|\\bhot\\b|playboy", RegexOption.IGNORE_CASE)
    /**
     * The filter applies only while restricted is on and the PIN has not been unlocked; logout
     * locks it again.
     */
    private val restrictedNow get() = settings.restricted && !pinUnlocked
    /**
     * With the filter on, "Hot Movies" is hidden because hot stands as a word, but "Hotel" and
     * "Shot" are not.
     */
    fun catAllowed(c: Cat) = !restrictedNow || !adult.containsMatchIn(c.name)
    fun nameAllowed(n: String) = !restrictedNow || !adult.containsMatchIn(n)

    fun init(c: AppConfig) {
        // Repeat calls return early, so the Api is built, and boot runs, only once per ViewModel.
        if (::api.isInitialized) return
        cfg = c
        api = Api(c.apiBase, c.platform, session)
        haptic = session.haptic
        wifiAlert = session.wifiAlert
        Updater.cleanup(getApplication(), c.versionCode)
        // The stack reset runs in a coroutine on viewModelScope, so it happens on the main
        // dispatcher whichever thread reports the 401.
        api.onUnauthorized = {
            viewModelScope.launch { routes.clear(); routes.add(Route.Login) }
        }
        ready = true
        boot()
    }

    fun boot() {
        bootError = null
        routes.clear(); routes.add(Route.Boot)
        viewModelScope.launch {
            // A failed info call records its message and leaves info null, and the flow still
            // continues to the session check.
            info = try { api.info() } catch (e: Exception) { bootError = e.message; null }
            // In maintenance the stack stays on Boot.
            if (info?.maintenance == true) return@launch
            if (!session.loggedIn) {
                // When info failed and nobody is logged in, Boot stays visible so bootError can be
                // shown instead of the login screen.
                if (bootError == null) goTo(Route.Login)
                return@launch
            }
            try {
                // Checks the stored session: a 401 sends the user to Login, while any other
                // ApiException keeps Boot with its message.
                api.account()
                enterMain()
            } catch (e: ApiException) {
                if (e.code == 401) goTo(Route.Login) else bootError = e.message
            }
        }
    }

    private fun goTo(r: Route) { routes.clear(); routes.add(r) }

    suspend fun enterMain() {
        // Each fetch keeps the current value on failure, so reaching Main does not depend on
        // settings, account or favourites loading.
        settings = try { api.settings() } catch (e: Exception) { settings }
        account = try { api.account() } catch (e: Exception) { account }
        refreshFavs()
        goTo(Route.Main)
    }

    fun onLoggedIn() { viewModelScope.launch { enterMain() } }

    fun logout() {
        viewModelScope.launch {
            api.logout()
            liveCache = null; pinUnlocked = false
            goTo(Route.Login)
        }
    }

    /** Navegación con advertencia de datos móviles al abrir cualquier reproductor. */
    fun push(r: Route) {
        // Only player routes are held back: on cellular with the alert on and no prior consent,
        // the route waits in pendingRoute for confirmData.
        if (r is Route.Player && wifiAlert && !dataOk && onMobileData()) { pendingRoute = r; return }
        routes.add(r)
    }
    /**
     * Consent is remembered, and the held route, if any, is pushed once.
     */
    fun confirmData() { dataOk = true; pendingRoute?.let { routes.add(it) }; pendingRoute = null }
    fun updateHaptic(v: Boolean) { haptic = v; session.haptic = v }
    fun updateWifiAlert(v: Boolean) { wifiAlert = v; session.wifiAlert = v }
    private fun onMobileData(): Boolean {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // A network with cellular plus Wi-Fi or Ethernet transport does not count as mobile data,
        // and no active network returns false.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Navegación atrás. Devuelve false si ya estamos en raíz. */
    fun pop(): Boolean {
        return if (routes.size > 1) { routes.removeAt(routes.lastIndex); true } else false
    }

    /**
     * For example, type "vod" and id 42 give "vod:42", which matches the keys refreshFavs builds.
     */
    private fun key(type: String, id: Int) = "$type:$id"
    fun isFav(type: String, id: Int) = favs.contains(key(type, id))

    suspend fun refreshFavs() {
        favs = try { api.favorites().map { key(it.type, it.id) }.toSet() } catch (e: Exception) { favs }
    }

    fun toggleFav(type: String, id: Int, name: String, icon: String) {
        val on = !isFav(type, id)
        // The set is updated before the request so the UI reacts at once; the catch below applies
        // the inverse change.
        favs = if (on) favs + key(type, id) else favs - key(type, id)
        viewModelScope.launch {
            try {
                api.setFavorite(type, id, name, icon, on)
                toast = if (on) "Añadido a favoritos" else "Quitado de favoritos"
            } catch (e: Exception) {
                // revertir
                favs = if (on) favs - key(type, id) else favs + key(type, id)
                toast = e.message
            }
        }
    }

    fun saveSettings(s: Settings) {
        // prev is restored if saving fails, so the screen never keeps settings the server
        // rejected.
        val prev = settings
        settings = s
        viewModelScope.launch {
            try { api.saveSettings(s) } catch (e: Exception) { settings = prev; toast = e.message }
        }
    }

    // Caché de la lista de canales.
    private var liveCache: List<Live>? = null
    /**
     * The first successful call caches the list until logout clears it; a failed fetch throws and
     * caches nothing.
     */
    suspend fun liveChannels(): List<Live> = liveCache ?: api.live().also { liveCache = it }

    fun playLive(list: List<Live>, index: Int) {
        // The whole list is passed with the chosen index so the player can move between channels.
        push(Route.Player(list.map { PlayItem(it.name, it.url, "live", it.id, it.icon, number = it.number) }, index, true))
    }

    /** Reproduce un canal por id. */
    fun playLiveById(id: Int) {
        viewModelScope.launch {
            try {
                val ch = liveChannels()
                val i = ch.indexOfFirst { it.id == id }
                // An id missing from the list, or a failed fetch, only produces a toast.
                if (i >= 0) playLive(ch, i) else toast = "Canal no disponible"
            } catch (e: Exception) { toast = e.message }
        }
    }

    /** Abre el detalle (películas/series). */
    fun open(m: Media) {
        push(if (m.type == "series") Route.SeriesDetail(m.id, m.name, m.icon)
             else Route.VodDetail(m.id, m.name, m.icon))
    }

    fun openSaved(s: com.app.kclatinopremium.Saved) {
        when (s.type) {
            "live" -> playLiveById(s.id)
            "series" -> push(Route.SeriesDetail(s.parentId?.toIntOrNull() ?: s.id, s.name, s.icon))
            else -> push(Route.VodDetail(s.id, s.name, s.icon))
        }
    }

    /** Días restantes hasta expires (fecha en los primeros 10 caracteres); null si no hay fecha válida. */
    fun daysLeft(): Int? {
        val e = account?.expires ?: return null
        // Expects an ISO yyyy-MM-dd date at the start; shorter strings and parse errors give null,
        // today gives 0 and past dates give negative numbers.
        if (e.length < 10) return null
        return try {
            val d = java.time.LocalDate.parse(e.substring(0, 10))
            java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), d).toInt()
        } catch (_: Exception) { null }
    }

    fun needsUpdate(): Boolean {
        val i = info ?: return false
        // An update is offered only when the server asks for version checks, reports a higher
        // versionCode and gives a non-blank URL.
        return i.checkVersion && i.versionCode > cfg.versionCode && i.downloadUrl.isNotBlank()
    }

    /** Descarga la actualización e intenta instalarla; si la URL no es un APK, la abre externamente. */
    fun startUpdate(ctx: Context) {
        val i = info ?: return
        if (i.downloadUrl.isBlank()) return
        // Non-APK links open externally before the busy check, so they work even while a download
        // is running.
        if (!Updater.isApk(i.downloadUrl)) { openUrl(ctx, i.downloadUrl); return }
        if (upState == UpState.Downloading) return
        val app = ctx.applicationContext
        upState = UpState.Downloading; updatePct = 0; upError = null
        upJob = viewModelScope.launch {
            try {
                // Tries the main then the backup URL with the expected md5, and reports progress
                // as a percentage into updatePct.
                val f = Updater.download(app, listOf(i.downloadUrl, i.backupUrl), i.md5) { updatePct = it }
                upFile = f
                Updater.markPending(app, i.versionCode)
                upState = UpState.Ready; updatePct = 100
                installUpdate(app)   // instala en cuanto termina la descarga
            } catch (e: CancellationException) {
                // Cancellation resets the UI state and is rethrown so the coroutine ends as
                // cancelled instead of showing Failed.
                upState = UpState.Idle; updatePct = null; throw e
            } catch (e: Exception) {
                upState = UpState.Failed; upError = e.message ?: "Falló la descarga."
            }
        }
    }

    /** Revisa actualizaciones bajo demanda. */
    fun checkUpdateNow() {
        viewModelScope.launch {
            try {
                info = api.info()
                if (needsUpdate()) showUpdate = true else toast = "Ya tienes la última versión"
            } catch (e: Exception) { toast = e.message }
        }
    }

    /**
     * Resets the state immediately rather than waiting for the cancelled job to reach its catch.
     */
    fun cancelUpdate() { upJob?.cancel(); upJob = null; upState = UpState.Idle; updatePct = null }

    fun installUpdate(ctx: Context) {
        // Does nothing until a download has finished and set upFile.
        val f = upFile ?: return
        try { Updater.install(ctx, f) } catch (e: Exception) { toast = e.message }
    }

    /** Limpia el caché de imágenes (Coil) y los archivos del directorio de caché. */
    fun clearCache(ctx: Context) {
        try {
            // Coil clearing and file deletion are guarded separately, so a failure in one still
            // lets the other run and the toast appears.
            coil3.SingletonImageLoader.get(ctx).memoryCache?.clear()
            coil3.SingletonImageLoader.get(ctx).diskCache?.clear()
        } catch (_: Exception) {}
        try { ctx.cacheDir.listFiles()?.forEach { it.deleteRecursively() } } catch (_: Exception) {}
        toast = "Caché limpiada"
    }

    /** Registra el progreso de visualización. */
    fun saveProgress(item: PlayItem, pos: Long, dur: Long) {
        // Only movies and episodes are recorded, and a zero or unknown duration is skipped; save
        // errors are ignored.
        if (item.type != "vod" && item.type != "series") return
        if (dur <= 0) return
        viewModelScope.launch {
            try {
                api.saveHistory(com.app.kclatinopremium.Saved(
                    item.type, item.id, item.title, item.icon, pos, dur, item.parentId))
            } catch (_: Exception) {}
        }
    }
}
