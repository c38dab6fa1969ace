/*
 * Exposes the server's JSON endpoints as suspend functions that build requests through one private
 * call helper and map the reply's data object or array into model objects. The call helper adds
 * the platform parameter, sends the session token when asked, posts JSON or form bodies, and runs
 * on the IO dispatcher. It turns network errors, unparseable bodies and reply codes other than 200
 * or 202 into ApiException. Login and device link write the token, name and expiry into the shared
 * Session. A 401 on an authenticated call clears that session and fires onUnauthorized. Array
 * entries that aren't JSON objects are dropped.
 */
package com.app.kclatinopremium

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Cliente de la API. La sesión va como Bearer token. */
class Api(private val base: String, private val platform: String, private val session: Session) {
    /**
     * One client serves every request, with a 15 second connect timeout and a 40 second read
     * timeout.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build()

    /**
     * Runs after the session has been cleared by a 401 reply. It is invoked inside the IO context,
     * so anything touching the UI must switch threads itself. The default does nothing.
     */
    var onUnauthorized: () -> Unit = {}

    /**
     * Sends a GET when neither json nor form is given. The parsed root object is returned only
     * when its code field is 200 or 202. Every failure surfaces as ApiException, with code 0 for
     * connection or parse problems.
     */
    private suspend fun call(path: String, query: Map<String, String> = emptyMap(),
                             json: JSONObject? = null, form: Map<String, String>? = null,
                             auth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        // Trimming the trailing slash keeps a base ending in "/" from producing a double slash
        // before the path.
        val url = "${base.trimEnd('/')}/$path".toHttpUrl().newBuilder().apply {
            addQueryParameter("platform", platform)
            // Values are added even when empty, so list() with no search text still sends search
            // with an empty value.
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val b = Request.Builder().url(url)
        // A blank token sends no Authorization header even when auth is true.
        if (auth && session.token.isNotBlank()) b.header("Authorization", "Bearer ${session.token}")
        // If both bodies are passed, json wins and form is ignored.
        when {
            json != null -> b.post(json.toString().toRequestBody("application/json".toMediaType()))
            form != null -> b.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        }
        // The HTTP status is never looked at; only the body matters. A missing body becomes an
        // empty string, which then fails the JSON parse on the next line.
        val text = try { http.newCall(b.build()).execute().use { it.body?.string() ?: "" } }
        catch (e: Exception) { throw ApiException(0, "Sin conexión con el servidor. Revisa tu internet.") }
        val root = try { JSONObject(text) } catch (e: Exception) { throw ApiException(0, "Respuesta no válida del servidor.") }
        // Success is judged by the JSON code field, not the HTTP status. A reply without that
        // field reads as 0 and is thrown below.
        val code = root.optInt("code", 0)
        // The session is cleared before the throw on the next line, so the caller still receives
        // ApiException(401). Unauthenticated calls such as login never trigger this.
        if (code == 401 && auth) { session.clear(); onUnauthorized() }
        // For example, code 500 with no msg field yields the message "Error 500".
        if (code != 200 && code != 202) throw ApiException(code, root.optString("msg", "Error $code"))
        root
    }

    private fun data(o: JSONObject) = obj(o, "data")

    // Guarda en la sesión el token, el nombre y la fecha de vencimiento
    private fun parseLogin(o: JSONObject): LoginResult {
        val r = data(o)
        // The expiry and package name come from the nested meal object, not from data itself.
        val res = LoginResult(str(r,"token"), str(r,"name"),
            str(obj(r,"meal"),"off_service_time"), str(obj(r,"meal"),"package_name"))
        session.token = res.token; session.userName = res.name; session.expires = res.expires
        return res
    }

    // Login / sesión
    suspend fun login(name: String, pass: String): LoginResult {
        // Sent as a form with auth off, so a stale token is not attached. The device id lets the
        // server associate this device with the account.
        val r = call("login", form = mapOf("name" to name, "password" to pass,
                                           "device_id" to session.deviceId), auth = false)
        return parseLogin(r)
    }
    suspend fun deviceLink(): LoginResult? {
        val r = call("device-link", query = mapOf("device_id" to session.deviceId), auth = false)
        // call has already thrown for codes other than 200 and 202, so this check only turns a 202
        // reply into null instead of a login.
        if (r.optInt("code") != 200) return null
        return parseLogin(r)
    }
    /**
     * Server errors are ignored, so the local session is cleared even when the request fails.
     */
    suspend fun logout() { try { call("logout") } catch (_: Exception) { }; session.clear() }

    // Configuración de la app (público, número de versión)
    suspend fun info(): AppInfo {
        val r = data(call("info", auth = false))
        // Only non-blank content strings are kept; blank or missing entries vanish from the list.
        val announcements = r.arr("announcements").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> str(o, "content") } }
                .filter { it.isNotBlank() }
        }
        val themes = r.arr("themes").let { t ->
            (0 until t.length()).mapNotNull { t.optJSONObject(it)?.let { o -> str(o, "file_url") } }
                .filter { it.isNotBlank() }
        }
        // Arguments are positional and must follow AppInfo's constructor order. version_code
        // arrives as a string; a missing or non-numeric value becomes 0.
        return AppInfo(
            str(r,"version_code").toIntOrNull() ?: 0,
            str(r,"version_name"),
            r.optBoolean("version_force_update"),
            r.optBoolean("version_check"),
            str(r,"version_download_url"),
            str(r,"version_update_msg"),
            r.optBoolean("maintenance_enabled"),
            str(r,"maintenance_msg"),
            announcements,
            themes,
            str(r,"pay_url"),
            str(r,"support_msg"),
            str(r,"version_md5"),
            str(r,"version_backup_url"),
            long_(r,"version_size"),
            str(r,"version_changelog")
        )
    }
    suspend fun account(): Account {
        val r = data(call("account"))
        // Positional arguments; keep their order in step with Account's constructor.
        return Account(str(r,"username"), str(r,"status"), str(r,"expires"),
            int_(r,"max_connections"), int_(r,"active_connections"), str(r,"m3u_url"),
            str(r,"created_at"), str(r,"plan"), int_(r,"devices_used"), int_(r,"devices_max"))
    }

    // Contenido
    suspend fun home(): Home {
        val r = data(call("home"))
        // Movies get an empty type and series get "series", which toMedia receives for each item.
        return Home(
            r.arr("continue").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toSaved() } },
            r.arr("movies").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMedia("") } },
            r.arr("series").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMedia("series") } })
    }
    suspend fun hot(): List<Media> {
        // This endpoint returns its items directly as the data array, not inside a data object.
        val a = call("hot").arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMedia("") }
    }
    suspend fun liveCategories(): List<Cat> {
        val a = call("live/categories").arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toCat() }
    }
    suspend fun live(): List<Live> {
        // Only a single page of up to 200 channels is requested; no page parameter is sent.
        val r = data(call("live/list", query = mapOf("page_size" to "200")))
        val a = r.arr("items")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toLive() }
    }
    suspend fun epg(streamId: Int): List<Epg> {
        // At most six programme entries are asked for.
        val a = call("live/epg", query = mapOf("stream_id" to streamId.toString(), "limit" to "6")).arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o ->
            Epg(str(o,"title"), str(o,"description"), long_(o,"start"), long_(o,"end")) } }
    }
    suspend fun categories(type: String): List<Cat> {
        // The type becomes the path prefix, for example "vod" requests "vod/categories".
        val a = call("$type/categories").arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toCat() }
    }
    suspend fun list(type: String, cat: String, page: Int,
                     q: String = "", year: String = "", sort: String = "recent"): Page<Media> {
        // Pages hold 60 items. Empty search and year are still sent, and sort defaults to
        // "recent".
        val r = data(call("$type/list", query = mapOf("category_id" to cat,
            "page" to page.toString(), "page_size" to "60", "search" to q, "year" to year, "sort" to sort)))
        val a = r.arr("items")
        // total, page and page_size are taken from the server reply, not from the request.
        return Page((0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMedia(type) },
            int_(r,"total"), int_(r,"page"), int_(r,"page_size"))
    }
    suspend fun vodInfo(id: Int): VodInfo {
        val r = data(call("vod/info", query = mapOf("vod_id" to id.toString())))
        return VodInfo(id, str(r,"name"), str(r,"plot"), str(r,"cast"), str(r,"director"),
            str(r,"genre"), str(r,"year"), str(r,"rating"), str(r,"duration"),
            str(r,"poster"), str(r,"backdrop"), str(r,"trailer"), str(r,"stream_url"), str(r,"category_id"))
    }
    suspend fun seriesInfo(id: Int): SeriesInfo {
        val r = data(call("series/info", query = mapOf("series_id" to id.toString())))
        // Each season object holds its own episodes array, so episodes are parsed inside each
        // season.
        val seasons = r.arr("seasons").let { s -> (0 until s.length()).mapNotNull { i ->
            s.optJSONObject(i)?.let { o ->
                val eps = o.arr("episodes").let { e -> (0 until e.length()).mapNotNull { j ->
                    e.optJSONObject(j)?.let { x -> Episode(int_(x,"id"), int_(x,"number"),
                        str(x,"title"), str(x,"plot"), str(x,"icon"), str(x,"duration"), str(x,"stream_url")) } } }
                Season(int_(o,"season"), eps) } } }
        return SeriesInfo(id, str(r,"name"), str(r,"plot"), str(r,"cast"), str(r,"genre"),
            str(r,"year"), str(r,"rating"), str(r,"poster"), str(r,"backdrop"), seasons)
    }
    suspend fun recommend(type: String, categoryId: String, exclude: Int): List<Media> {
        // exclude carries the current item's id.
        val a = call("recommend", query = mapOf("type" to type, "category_id" to categoryId,
            "exclude" to exclude.toString())).arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMedia(type) }
    }
    suspend fun epgFull(streamId: Int): List<EpgFull> {
        val a = call("live/epg_full", query = mapOf("stream_id" to streamId.toString())).arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o ->
            EpgFull(str(o,"title"), str(o,"description"), long_(o,"start"), long_(o,"end"),
                o.optBoolean("archive"), str(o,"replay_url")) } }
    }
    suspend fun search(q: String): SearchResult {
        val r = data(call("search", query = mapOf("search" to q)))
        return SearchResult(
            r.arr("live").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toLive() } },
            r.arr("vod").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMedia("") } },
            r.arr("series").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMedia("series") } })
    }

    // Favoritos / historial
    suspend fun favorites(type: String = ""): List<Saved> {
        // An empty type is sent as an empty value.
        val a = call("favorites", query = mapOf("type" to type)).arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toSaved() }
    }
    suspend fun setFavorite(type: String, id: Int, name: String, icon: String, add: Boolean) {
        // The id is sent as a string, and action selects add or remove on the same endpoint.
        call("favorites", json = JSONObject().put("type", type).put("item_id", id.toString())
            .put("name", name).put("icon", icon).put("action", if (add) "add" else "remove"))
    }
    /**
     * Uses the same endpoint as setFavorite, with only action set to clear.
     */
    suspend fun clearFavorites() { call("favorites", json = JSONObject().put("action", "clear")) }

    suspend fun history(type: String = ""): List<Saved> {
        val a = call("history", query = mapOf("type" to type)).arr("data")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toSaved() }
    }
    suspend fun saveHistory(s: Saved) {
        // No action field is sent here, unlike removeHistory and clearHistory, which post to the
        // same endpoint.
        call("history", json = JSONObject().put("type", s.type).put("item_id", s.id.toString())
            .put("name", s.name).put("icon", s.icon).put("progress", s.progress)
            .put("duration", s.duration).put("parent_id", s.parentId))
    }
    suspend fun removeHistory(type: String, id: Int) {
        call("history", json = JSONObject().put("type", type).put("item_id", id.toString()).put("action", "remove"))
    }
    suspend fun clearHistory() { call("history", json = JSONObject().put("action", "clear")) }

    // Ajustes / PIN
    suspend fun settings(): Settings {
        val r = data(call("settings"))
        // is_epg defaults to true when the field is missing.
        return Settings(r.optBoolean("is_epg", true), str(r,"pin"), r.optBoolean("restricted"))
    }
    suspend fun saveSettings(s: Settings) {
        // Booleans are sent as the strings "1" and "0", though settings() reads them back with
        // optBoolean.
        call("settings", json = JSONObject().put("is_epg", if (s.isEpg) "1" else "0")
            .put("pin", s.pin).put("restricted", if (s.restricted) "1" else "0"))
    }

    /** URL del protocolo (HTML en el servidor). */
    fun protocolUrl() = "${base.trimEnd('/')}/static/flujo_protocol.html"
}

// Api.kt reads fields as str(o,"k"); these hand over to the JSONObject helpers of Models.kt.
private fun str(o: JSONObject, k: String) = o.str(k)
private fun int_(o: JSONObject, k: String) = o.int_(k)
private fun long_(o: JSONObject, k: String) = o.long_(k)
private fun obj(o: JSONObject, k: String) = o.obj(k)
