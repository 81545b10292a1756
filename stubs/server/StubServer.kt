// Stand-in for the app's backend (not part of the app): a small HTTP server on loopback that serves the
// mobile API (m/v1/...), its realtime SSE stream and the DaData address calls from in-memory state.
package ru.torreza.blackgroup.greeenway.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Ответ-ошибка API: HTTP-код, машинный статус, текст и доп. поля (их читает ErrorParser клиента). */
class ApiError(val http: Int, val status: String?, message: String, val extra: Map<String, Any?> = emptyMap()) :
    Exception(message)

/** Двоичный ответ (ЭПЛ, вложения). */
class Binary(val bytes: ByteArray, val type: String)

/** Часть multipart-запроса. */
class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** Открытие SSE-потока: кому он принадлежит (обрабатывается вне блокировки состояния). */
class Stream(val session: Session)

/** Один запрос к серверу. */
class Call(val ex: HttpExchange, val params: List<String>, val state: StubState) {
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val query: Map<String, String> by lazy {
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }
    /** JSON-тело; пустое тело = пустой объект. */
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) as JsonObject }
            .getOrElse { throw bad("Тело запроса не читается как JSON-объект.") }
    }
    /** Части multipart-тела; у тела другого типа частей нет. */
    val parts: List<Part> by lazy {
        ex.requestHeaders.getFirst("Content-Type")?.takeIf { it.startsWith("multipart/") }?.let { multipart(body, it) }.orEmpty()
    }
    fun part(name: String): Part? = parts.firstOrNull { it.name == name }

    val session: Session by lazy {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        state.sessions.firstOrNull { it.access == token && it.accessUntil > state.now() }
            ?: throw ApiError(401, "unauthorized", "Сессия истекла. Войдите снова.")
    }
    /** Водитель по Bearer-токену; сначала применяет к нему всё, что наступило по времени. */
    val driver: Driver by lazy { session.driver.also { state.tick(it) } }
}

fun bad(message: String, status: String? = null, extra: Map<String, Any?> = emptyMap()) =
    ApiError(400, status, message, extra)

fun notFound(message: String = "Данные не найдены.") = ApiError(404, "not-found", message)

/** JSON из Kotlin-значений; null-поля объектов опускаются (клиент их не ждёт вместо значений по умолчанию). */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is BigDecimal -> JsonPrimitive(money(v))
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = j(mapOf(*pairs)) as JsonObject

fun money(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.o(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.a(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()

/** Простой разбор multipart/form-data: байты сохраняются как есть. */
fun multipart(body: ByteArray, contentType: String): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: throw bad("Нет boundary.")
    val raw = String(body, Charsets.ISO_8859_1)
    return raw.split("--$boundary").drop(1).filter { it.startsWith("\r\n") }.map { chunk ->
        val headEnd = chunk.indexOf("\r\n\r\n").takeIf { it > 0 } ?: throw bad("Повреждённая часть multipart.")
        val head = String(chunk.substring(2, headEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        val data = chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        Part(
            Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "",
            Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
            Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1),
            data,
        )
    }
}

/**
 * Заменитель сервера: маршруты мобильного API и DaData ([routes]) поверх [state].
 * Пути сверяются по окончанию, поэтому подходит любая база (`/api/`, `/dadata/` и т.п.).
 */
class StubServer private constructor(val state: StubState, port: Int) {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
    private val table = routes().map { (key, handler) ->
        val (method, path) = key.split(' ', limit = 2)
        Triple(method, Regex("(?:.*/)?" + path.replace(Regex("\\{\\w+}"), "([^/]+)")), handler)
    }
    val port: Int get() = http.address.port

    init {
        http.executor = pool
        http.createContext("/") { ex -> runCatching { handle(ex) }; ex.close() }
        http.start()
    }

    fun stop() {
        state.closeStreams()
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trimEnd('/')
        val result: Any? = try {
            val (route, m) = table.firstNotNullOfOrNull { r ->
                r.second.matchEntire(path)?.takeIf { r.first == ex.requestMethod }?.let { r to it }
            } ?: throw notFound("Нет такого метода API.")
            synchronized(state) {
                if (state.apiDisabled && "/m/v1/" in path) {
                    throw ApiError(503, "mobile-api-disabled", "Сервис временно отключён администратором. Попробуйте позже.")
                }
                route.third(Call(ex, m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, state))
            }
        } catch (e: Exception) {
            // Нечитаемый ввод (не тот тип, не число, не JSON) — 400; прочее — ошибка самого сервера.
            val err = e as? ApiError ?: if (e is IllegalArgumentException || e is ClassCastException) bad("Некорректные данные запроса.")
            else ApiError(500, null, "Ошибка сервера: $e").also { e.printStackTrace() }
            val body = mapOf("status" to err.status, "message" to err.message) + err.extra
            return send(ex, err.http, j(body).toString().toByteArray(), "application/json; charset=utf-8")
        }
        when (result) {
            null, is Unit -> ex.sendResponseHeaders(204, -1)
            is Binary -> send(ex, 200, result.bytes, result.type)
            is Stream -> serveStream(ex, result.session)
            else -> send(ex, 200, j(result).toString().toByteArray(), "application/json; charset=utf-8")
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** SSE: `ping` сразу и каждые pingSeconds, доменные события водителя, `ticket-expired` по сроку потока. */
    private fun serveStream(ex: HttpExchange, session: Session) {
        val listener = synchronized(state) { state.listen(session) }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun write(event: String?, data: String) {
            out.write(((event?.let { "event: $it\n" } ?: "") + "data: $data\n\n").toByteArray())
            out.flush()
        }
        try {
            if (listener == null) return write("capacity-exceeded", "{}")
            val until = System.currentTimeMillis() + state.settings.streamMinutes * 60_000L
            write("ping", "{}")
            while (true) {
                val left = until - System.currentTimeMillis()
                if (left <= 0) return write("ticket-expired", "{}")
                val msg = listener.queue.poll(minOf(left, state.settings.pingSeconds * 1000L), TimeUnit.MILLISECONDS)
                when (msg) {
                    null -> write("ping", "{}")
                    StubState.CLOSE -> return
                    else -> write(null, msg)
                }
            }
        } catch (_: IOException) {
        } finally {
            synchronized(state) { state.listeners.remove(listener) }
            runCatching { out.close() }
        }
    }

    companion object {
        val DEFAULT_SEED = File("stubs/server/seed.json")

        /** Поднимает сервер на 127.0.0.1:[port] с состоянием из [dataFile]. */
        fun start(port: Int, dataFile: File = DEFAULT_SEED): StubServer = StubServer(StubState.load(dataFile), port)
    }
}

/** Отдельный запуск: `main [порт] [файл данных]`. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.getOrNull(0)?.toInt() ?: 18080, args.getOrNull(1)?.let(::File) ?: StubServer.DEFAULT_SEED)
    println("stub server: http://127.0.0.1:${server.port}/api/ and /dadata/ (Ctrl+C to stop)")
    Thread.currentThread().join()
}
