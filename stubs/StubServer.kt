// A stand-in for the site's backend (its WordPress REST API under /wp-json/wp/v2/), for runs and tests.
// It serves exactly the paths of the app's ApiService, answering from stubs/data.json and from the
// requests it gets: users, devices, tokens, favourites, watch history, comments and sign-in codes live
// in memory, and reset() puts them back to the file's state. Links and image paths in the file are
// relative to the site and are answered as absolute URLs (the files themselves are not served).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets.UTF_8

class StubServer private constructor(private val dataFile: File, port: Int) {

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)
    private class Resp(val status: Int, val body: Any, val headers: Map<String, String> = emptyMap())
    private class User(val username: String, val email: String, val password: String?, val name: String, val mobile: String?) {
        val devices = LinkedHashMap<String, Device>()
    }
    private class Device(val id: String, var name: String, var lastLogin: String)
    private class Session(val user: User, val deviceId: String)
    private class Watch(val key: String, val postId: Int, val position: Long, val duration: Long, val seq: Long)
    private class Comment(val id: Int, val post: Int, val author: String, val date: String, val html: String)

    private inner class Req(val method: String, val path: String, val params: Map<String, String>, val token: String?) {
        fun str(k: String): String? = params[k]?.trim()?.ifEmpty { null }
        fun long(k: String, def: Long? = null): Long {
            val v = str(k) ?: return def ?: throw ApiError(400, "rest_missing_callback_param", "Missing parameter(s): $k")
            return v.toLongOrNull() ?: throw ApiError(400, "rest_invalid_param", "Invalid parameter(s): $k")
        }
        fun int(k: String, def: Int? = null): Int = long(k, def?.toLong()).toInt()
        fun ids(k: String): Set<Int>? = str(k)?.split(',')?.map {
            it.trim().toIntOrNull() ?: throw ApiError(400, "rest_invalid_param", "Invalid parameter(s): $k")
        }?.toSet()
        /**
         * Here an out-of-range per_page is clamped to 1..100, while WordPress rejects it with a
         * 400 rest_invalid_param.
         */
        fun perPage() = int("per_page", 10).coerceIn(1, 100)
        fun page() = int("page", 1).also { if (it < 1) throw ApiError(400, "rest_invalid_param", "Invalid parameter(s): page") }
        fun session(): Session? = token?.let { sessions[it] }
        fun user(): User = session()?.user ?: throw ApiError(401, "rest_forbidden", "برای این کار باید وارد حساب شوید.")
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = http.address.port
    val siteUrl: String = http.address.address.hostAddress.let { if (':' in it) "[$it]" else it }
        .let { "http://$it:${http.address.port}/" }
    val baseUrl: String get() = siteUrl + "wp-json/wp/v2/"

    // What the file says (read only between resets) ...
    private var data = JsonObject()
    private var posts = listOf<JsonObject>()
    private var postById = mapOf<Int, JsonObject>()
    private var episodeOwner = mapOf<Int, Int>() // episode id -> its series' post id
    // ... and what the requests change.
    private val users = ArrayList<User>()
    private val sessions = HashMap<String, Session>() // token -> user and device
    private val favourites = HashMap<String, LinkedHashSet<Int>>() // username -> post ids, oldest first
    private val history = HashMap<String, LinkedHashMap<String, Watch>>() // username -> key -> entry
    private val comments = ArrayList<Comment>()
    private val pendingCodes = HashMap<String, String>() // mobile -> code not yet used
    private val sentCodes = HashMap<String, String>() // mobile -> last code sent
    private val otpDeviceManagers = HashSet<String>() // mobiles refused for the device limit after a code
    private val vipUntil = HashMap<String, Long>() // username -> epoch millis
    private var seq = 0L

    init {
        http.executor = executor
        http.createContext("/") { handle(it) }
    }

    companion object {
        const val MAX_DEVICES = 3
        private const val NOTICES = 5956 // the notifications category, left out of unfiltered archives
        private const val PREFIX = "/wp-json/wp/v2/"
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        fun start(port: Int = 0, dataFile: File = File("stubs/data.json")): StubServer =
            StubServer(dataFile, port).also { it.reset(); it.http.start() }
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /** Reloads the data file: users, tokens, favourites, history, comments, codes and VIP go back to its state. */
    fun reset(): Unit = synchronized(lock) {
        data = dataFile.reader(UTF_8).use { JsonParser.parseReader(it).asJsonObject }
        posts = data.getAsJsonArray("posts").map { it.asJsonObject }
        postById = posts.associateBy { it.int("id")!! }
        episodeOwner = posts.flatMap { p -> episodeIds(p).map { it to p.int("id")!! } }.toMap()
        users.clear()
        data.getAsJsonArray("users")?.forEach {
            val u = it.asJsonObject
            users += User(u.str("username")!!, u.str("email") ?: "", u.str("password"), u.str("name") ?: u.str("username")!!, u.str("mobile"))
        }
        comments.clear()
        data.getAsJsonArray("comments")?.forEach {
            val c = it.asJsonObject
            comments += Comment(c.int("id")!!, c.int("post")!!, c.str("author_name") ?: "", c.str("date")!!, "<p>${c.str("content")}</p>\n")
        }
        listOf(sessions, favourites, history, pendingCodes, sentCodes, vipUntil).forEach { it.clear() }
        otpDeviceManagers.clear()
        seq = 0
    }

    /** The last sign-in code sent to [mobile], or null if none was sent. */
    fun otpFor(mobile: String): String? = synchronized(lock) { sentCodes[mobile] }

    /** Billing stand-in: makes [username] VIP for [days] days from now (0 or less ends it). */
    fun setVip(username: String, days: Int): Unit = synchronized(lock) {
        require(users.any { it.username == username }) { "no user $username" }
        if (days > 0) vipUntil[username] = System.currentTimeMillis() + days * 86_400_000L else vipUntil.remove(username)
    }

    // --- HTTP ---

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val raw = ex.requestURI.rawPath
            val path = if (raw.startsWith(PREFIX)) URLDecoder.decode(raw.removePrefix(PREFIX), UTF_8).trimEnd('/') else ""
            val params = parseForm(ex.requestURI.rawQuery) + parseBody(ex)
            val auth = ex.requestHeaders.getFirst("Authorization")?.trim()
            val token = auth?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifEmpty { null }
            synchronized(lock) { route(Req(ex.requestMethod.uppercase(), path, params, token)) }
        } catch (e: ApiError) {
            Resp(e.status, mapOf("code" to e.code, "message" to e.message, "data" to mapOf("status" to e.status)))
        } catch (e: Exception) {
            e.printStackTrace()
            Resp(500, mapOf("code" to "internal_error", "message" to e.toString(), "data" to mapOf("status" to 500)))
        }
        val bytes = gson.toJson(resp.body).toByteArray(UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(resp.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
    }

    private fun parseBody(ex: HttpExchange): Map<String, String> {
        val text = ex.requestBody.use { it.readBytes() }.toString(UTF_8)
        if (text.isBlank()) return emptyMap()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!type.contains("json") && !text.trimStart().startsWith("{")) return parseForm(text.trim())
        val json = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) {
            throw ApiError(400, "rest_invalid_json", "Invalid JSON body passed.")
        }
        return json.entrySet().filter { !it.value.isJsonNull }
            .associate { (k, v) -> k to (if (v.isJsonPrimitive) v.asString else v.toString()) }
    }

    private fun route(r: Req): Resp {
        val id = r.path.substringAfterLast('/').toIntOrNull()
        return when (r.method + " " + r.path.replace(Regex("/\\d+$"), "/{id}")) {
            "GET posts" -> {
                val all = filterPosts(r)
                val perPage = r.perPage()
                val pages = (all.size + perPage - 1) / perPage
                // A page past the last one returns an empty list here, while WordPress answers 400
                // rest_post_invalid_page_number.
                Resp(200, all.page(perPage, r.page()).map { postJson(it, r.session()?.user) },
                    mapOf("X-WP-Total" to all.size.toString(), "X-WP-TotalPages" to pages.toString()))
            }
            "GET posts/{id}" -> Resp(200, postJson(postById[id] ?: throw noPost(), r.session()?.user))
            "GET archive" -> {
                val all = filterPosts(r).filter { r.str("category") != null || NOTICES !in it.ints("categories") }
                Resp(200, mapOf("posts" to all.page(20, r.page()).map { postJson(it, r.session()?.user) }, "total_pages" to (all.size + 19) / 20))
            }
            "GET categories" -> {
                val parent = r.str("parent")?.let { r.int("parent") }
                // Terms keep the data file's order and the orderby and order parameters are
                // ignored, unlike WordPress, which sorts terms by name by default. No X-WP-Total
                // headers are sent for terms either, while WordPress sends them.
                Resp(200, terms("categories", r).filter { parent == null || it.int("parent") == parent }
                    .page(r.perPage(), r.page()).map { termJson(it) })
            }
            "GET categories/paged" -> {
                val all = terms("categories", r)
                Resp(200, mapOf("categories" to all.page(10, r.page()).map { termJson(it) }, "total_pages" to (all.size + 9) / 10))
            }
            "GET genre" -> Resp(200, terms("genres", r).page(r.perPage(), r.page()).map { termJson(it) })
            "GET actors" -> Resp(200, terms("actors", r).page(r.perPage(), r.page()).map {
                mapOf("id" to it.int("id"), "name" to it.str("name"), "image" to abs(it.str("image")))
            })
            "GET media/{id}" -> Resp(200, mapOf("id" to id, "source_url" to (mediaUrl(id) ?: throw noPost())))
            "GET comments" -> {
                val post = r.str("post")?.let { r.int("post") }
                // No X-WP-Total or X-WP-TotalPages headers are sent for comments, while WordPress
                // sends them.
                Resp(200, comments.filter { post == null || it.post == post }
                    .sortedWith(compareByDescending<Comment> { it.date }.thenByDescending { it.id })
                    .page(r.perPage(), r.page()).map { commentJson(it) })
            }
            "POST comments" -> {
                val u = r.user()
                val post = r.int("post")
                if (post !in postById) throw ApiError(404, "rest_comment_invalid_post_id", "نوشته پیدا نشد.")
                val text = r.str("content") ?: throw ApiError(400, "rest_comment_content_invalid", "متن نظر خالی است.")
                val c = Comment((comments.maxOfOrNull { it.id } ?: 800) + 1, post, u.name, now(), "<p>${escape(text)}</p>\n")
                comments += c
                Resp(201, commentJson(c))
            }
            "POST favorites" -> {
                val favs = favourites.getOrPut(r.user().username) { LinkedHashSet() }
                val post = r.int("post_id")
                if (post !in postById) throw noPost()
                when (r.str("action") ?: "add") {
                    "add" -> { favs.remove(post); favs.add(post); ok("به علاقه‌مندی‌ها اضافه شد.") }
                    "remove" -> { favs.remove(post); ok("از علاقه‌مندی‌ها حذف شد.") }
                    else -> throw ApiError(400, "rest_invalid_param", "Invalid parameter(s): action")
                }
            }
            "GET favorites" -> {
                val u = r.user()
                Resp(200, favourites[u.username].orEmpty().reversed().mapNotNull { postById[it] }.map { postJson(it, u) })
            }
            "POST history" -> {
                val u = r.user()
                val given = r.int("post_id")
                val episode = r.str("episode_id")?.let { r.int("episode_id") }
                val (key, owner) = when {
                    episode != null -> episode to (episodeOwner[episode] ?: throw noPost())
                    given in postById -> given to given
                    given in episodeOwner -> given to episodeOwner.getValue(given)
                    else -> throw noPost()
                }
                val entries = history.getOrPut(u.username) { LinkedHashMap() }
                entries.remove(key.toString())
                entries[key.toString()] = Watch(key.toString(), owner, r.long("position", 0), r.long("duration", 0), ++seq)
                ok("تاریخچه ذخیره شد.")
            }
            "GET history" -> {
                val u = r.user()
                Resp(200, history[u.username].orEmpty().values.sortedByDescending { it.seq }.distinctBy { it.postId }
                    .mapNotNull { w -> postById[w.postId]?.let { postJson(it, u, w) } })
            }
            "GET users/me" -> r.user().let { Resp(200, mapOf("name" to it.name, "email" to it.email, "active_device_count" to it.devices.size)) }
            "GET vip/status" -> {
                val left = (vipUntil[r.user().username] ?: 0L) - System.currentTimeMillis()
                val days = if (left > 0) (left + 86_399_999L) / 86_400_000L else 0L
                Resp(200, mapOf("is_vip" to (left > 0), "days_remaining" to days))
            }
            "POST auth/register" -> register(r)
            "POST auth/otp/send" -> {
                val mobile = r.str("mobile").orEmpty()
                if (!Regex("09\\d{9}").matches(mobile)) return err("شماره موبایل باید ۱۱ رقم و با 09 شروع شود.")
                val code = (10000 + random.nextInt(90000)).toString()
                pendingCodes[mobile] = code
                sentCodes[mobile] = code
                println("[stub sms] $mobile: $code")
                ok("کد تأیید پیامک شد.")
            }
            "POST auth/otp/verify" -> {
                val mobile = r.str("mobile").orEmpty()
                val code = pendingCodes[mobile]
                if (code == null || code != r.str("code")) throw ApiError(401, "invalid_code", "کد وارد شده اشتباه یا منقضی است.")
                pendingCodes.remove(mobile)
                val u = users.firstOrNull { it.mobile == mobile } ?: User(mobile, "", null, mobile, mobile).also { users += it }
                signIn(u, r, mobile)
            }
            "POST auth/login" -> {
                val u = findLogin(r.str("username"), r.params["password"])
                    ?: throw ApiError(401, "invalid_credentials", "نام کاربری یا رمز عبور اشتباه است.")
                signIn(u, r, null)
            }
            "POST devices" -> {
                val (u, current) = deviceOwner(r)
                Resp(200, u.devices.values.map {
                    mapOf("device_id" to it.id, "device_name" to it.name, "device_type" to "android",
                        "last_login" to it.lastLogin, "is_current" to (it.id == current))
                })
            }
            "POST devices/delete" -> {
                val (u, _) = deviceOwner(r)
                val device = r.str("device_id") ?: throw ApiError(400, "rest_missing_callback_param", "Missing parameter(s): device_id")
                u.devices.remove(device) ?: throw ApiError(404, "device_not_found", "دستگاه پیدا نشد.")
                sessions.values.removeIf { it.user === u && it.deviceId == device }
                ok("دستگاه حذف شد.")
            }
            "GET app/version" -> {
                val v = data.getAsJsonObject("app_version")
                Resp(200, mapOf("version_code" to v.int("version_code"), "download_url" to abs(v.str("path")),
                    "force_update" to (v.get("force_update")?.asBoolean ?: false), "message" to v.str("message")))
            }
            else -> throw ApiError(404, "rest_no_route", "No route was found matching the URL and request method.")
        }
    }

    // --- posts and terms ---

    private fun filterPosts(r: Req): List<JsonObject> {
        var list = posts.asSequence()
        for ((param, field) in listOf("categories" to "categories", "category" to "categories", "genre" to "genre", "actors" to "actors"))
            r.ids(param)?.let { wanted -> list = list.filter { p -> p.ints(field).any(wanted::contains) } }
        r.ids("type")?.let { wanted ->
            val slugs = terms("types", null).filter { it.int("id") in wanted }.map { it.str("slug") }
            list = list.filter { it.str("post_type") in slugs }
        }
        r.str("post_type")?.let { t -> list = list.filter { it.str("post_type") == t } }
        r.ids("include")?.let { wanted -> list = list.filter { it.int("id") in wanted } }
        // Search looks at the title only, while WordPress also searches content and excerpt.
        r.str("search")?.lowercase()?.let { q -> list = list.filter { q in it.str("title").orEmpty().replace("&amp;", "&").lowercase() } }
        // The order parameter is ignored, so posts always come in descending order (by views, or
        // else by date), while WordPress honours order=asc.
        return if (r.str("orderby") == "views") list.sortedWith(compareByDescending<JsonObject> { it.int("views") ?: 0 }.thenByDescending { it.str("date") }).toList()
        else list.sortedByDescending { it.str("date") }.toList()
    }

    private fun postJson(p: JsonObject, user: User?, latest: Watch? = null): Map<String, Any?> {
        val id = p.int("id")!!
        val acf = (p.getAsJsonObject("acf") ?: JsonObject()).deepCopy()
        for (k in listOf("online_link", "background_image")) acf.str(k)?.let { acf.addProperty(k, abs(it)) }
        val withLinks = acf.getAsJsonArray("serial_data").orEmpty().flatMap { it.asJsonObject.getAsJsonArray("episodes").orEmpty() } +
            acf.getAsJsonArray("music_data").orEmpty()
        withLinks.map { it.asJsonObject }.forEach { o -> o.str("link")?.let { o.addProperty("link", abs(it)) } }
        val out = linkedMapOf<String, Any?>(
            "id" to id, "date" to p.str("date"), "modified" to (p.str("modified") ?: p.str("date")),
            "title" to mapOf("rendered" to p.str("title")), "content" to mapOf("rendered" to (p.str("content") ?: "")),
            "featured_media" to (p.int("featured_media") ?: 0), "featured_image_url" to mediaUrl(p.int("featured_media")),
            "categories" to p.ints("categories"), "genre" to p.ints("genre"), "actors" to p.ints("actors"), "acf" to acf)
        if (user != null) {
            val entries = history[user.username].orEmpty()
            (latest ?: entries[id.toString()])?.let { out["user_progress"] = mapOf("position" to it.position, "duration" to it.duration) }
            val episodes = episodeIds(p)
            if (episodes.isNotEmpty()) out["watch_history"] = episodes.mapNotNull { entries[it.toString()] }.map {
                mapOf("key" to it.key, "position" to it.position, "duration" to it.duration, "post_id" to it.postId)
            }
        }
        return out
    }

    private fun episodeIds(p: JsonObject): List<Int> = p.getAsJsonObject("acf")?.getAsJsonArray("serial_data").orEmpty()
        .flatMap { it.asJsonObject.getAsJsonArray("episodes").orEmpty() }.mapNotNull { it.asJsonObject.int("id") }

    /** The terms of one list in the file, narrowed by an "include" parameter. */
    private fun terms(list: String, r: Req?): List<JsonObject> {
        val all = data.getAsJsonArray(list).orEmpty().map { it.asJsonObject }
        val wanted = r?.ids("include") ?: return all
        return all.filter { it.int("id") in wanted }
    }

    private fun termJson(t: JsonObject) = mapOf("id" to t.int("id"), "name" to t.str("name"), "parent" to (t.int("parent") ?: 0))

    private fun commentJson(c: Comment) = mapOf("id" to c.id, "post" to c.post, "author_name" to c.author, "date" to c.date, "content" to mapOf("rendered" to c.html))

    private fun mediaUrl(id: Int?): String? = data.getAsJsonObject("media")?.str(id.toString())?.let { abs(it) }

    private fun abs(path: String?): String? =
        if (path.isNullOrBlank() || path.startsWith("http://") || path.startsWith("https://")) path else siteUrl + path.trimStart('/')

    // --- accounts ---

    private fun register(r: Req): Resp {
        val fields = listOf("first_name", "username", "email", "password")
        if (fields.any { r.str(it) == null }) return err("لطفاً همه فیلدها را پر کنید.")
        val (first, username, email, password) = fields.map { r.str(it)!! }
        val last = r.str("last_name").orEmpty()
        if ('@' !in email) return err("ایمیل وارد شده معتبر نیست.")
        if (users.any { it.username.equals(username, true) }) return err("این نام کاربری قبلاً ثبت شده است.")
        if (users.any { it.email.equals(email, true) }) return err("این ایمیل قبلاً ثبت شده است.")
        users += User(username, email, password, "$first $last".trim(), null)
        return ok("ثبت‌نام با موفقیت انجام شد.")
    }

    private fun findLogin(name: String?, password: String?): User? = users.firstOrNull {
        name != null && it.password != null && it.password == password &&
            (it.username.equals(name, true) || (it.email.isNotEmpty() && it.email.equals(name, true)))
    }

    /** Signs [u] in on the request's device: at most MAX_DEVICES devices, a known device is refreshed. */
    private fun signIn(u: User, r: Req, otpMobile: String?): Resp {
        val deviceId = r.str("device_id") ?: throw ApiError(400, "rest_missing_callback_param", "Missing parameter(s): device_id")
        val device = u.devices[deviceId]
        if (device == null && u.devices.size >= MAX_DEVICES) {
            otpMobile?.let { otpDeviceManagers += it }
            throw ApiError(403, "device_limit", "حداکثر $MAX_DEVICES دستگاه مجاز است؛ برای ورود یکی از دستگاه‌ها را حذف کنید.")
        }
        val name = r.str("device_name") ?: "Android"
        if (device == null) u.devices[deviceId] = Device(deviceId, name, now()) else { device.name = name; device.lastLogin = now() }
        u.mobile?.let { otpDeviceManagers -= it }
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[token] = Session(u, deviceId)
        return Resp(200, mapOf("token" to token, "user_display_name" to u.name, "user_email" to u.email, "message" to "ورود موفق"))
    }

    /** Who manages devices: the token's user (and its device), or a user named by username and password. */
    private fun deviceOwner(r: Req): Pair<User, String?> {
        r.session()?.let { return it.user to it.deviceId }
        val name = r.str("username") ?: throw ApiError(401, "rest_forbidden", "برای این کار باید وارد حساب شوید.")
        val password = r.params["password"]
        val u = if (password == "otp_login" && name in otpDeviceManagers) users.firstOrNull { it.mobile == name } else findLogin(name, password)
        return (u ?: throw ApiError(401, "invalid_credentials", "نام کاربری یا رمز عبور اشتباه است.")) to null
    }

    // --- small helpers ---

    private fun ok(message: String) = Resp(200, mapOf("status" to "success", "message" to message))
    private fun err(message: String) = Resp(200, mapOf("status" to "error", "message" to message))
    private fun noPost() = ApiError(404, "rest_post_invalid_id", "شناسه نامعتبر است.")
    private fun now(): String = LocalDateTime.now().format(TIME)
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun <T> List<T>.page(perPage: Int, page: Int) = drop((page - 1) * perPage).take(perPage)
    private fun JsonArray?.orEmpty(): List<com.google.gson.JsonElement> = this?.toList() ?: emptyList()
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.int(k: String): Int? = get(k)?.takeIf { !it.isJsonNull }?.asInt
    private fun JsonObject.ints(k: String): List<Int> = getAsJsonArray(k).orEmpty().map { it.asInt }
}
