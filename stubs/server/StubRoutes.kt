// Stand-in for the app's backend (not part of the app): the routes of the mobile API (data/remote/MobileApi.kt),
// the realtime ticket/stream and the DaData suggest/geolocate calls, with the rules the client relies on.
package ru.torreza.blackgroup.greeenway.stub

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Maps each "METHOD path" key to a handler that runs on a Call and returns the response body, or
 * throws ApiError for an error answer. Most keys stand for the app's own mobile API. The two
 * DaData keys answer only from the addresses seeded into state, not from DaData's address base.
 */
internal fun routes(): Map<String, Call.() -> Any?> = mapOf(
    // --- вход и сессия ---
    "POST m/v1/auth/login" to {
        val d = state.driver(json.s("phone") ?: "")
        val now = state.now()
        if (json.o("deviceInfo")?.s("deviceId").isNullOrBlank()) throw bad("Нет данных устройства.")
        val wrong = ApiError(401, "invalid-credentials", "Неверный номер телефона или PIN-код.")
        if (d == null) throw wrong
        fun locked(until: Instant) = ApiError(423, "login-locked", "Вход временно заблокирован. Попробуйте позже.",
            mapOf("until" to until, "retryAfter" to Duration.between(now, until).seconds))
        d.lockedUntil?.takeIf { it > now }?.let { throw locked(it) }
        if (d.pin != json.s("pin")) {
            if (++d.loginFailures < state.settings.maxLoginFailures) throw wrong
            d.loginFailures = 0
            throw locked(now.plus(Duration.ofMinutes(state.settings.lockMinutes.toLong())).also { d.lockedUntil = it })
        }
        if (d.blocked) throw ApiError(403, "account-blocked", "Учётная запись заблокирована.")
        d.loginFailures = 0
        val s = Session(d, "", "", now, now)
        state.sessions += s
        tokens(s)
    },
    "POST m/v1/auth/refresh" to {
        val token = json.s("refreshToken") ?: throw bad("Нет refreshToken.")
        if (state.sessions.any { it.previousRefresh == token }) {
            throw ApiError(401, "session-race", "Сессия уже обновлена другим запросом.")
        }
        val s = state.sessions.firstOrNull { it.refresh == token && it.refreshUntil > state.now() }
            ?: throw ApiError(401, "refresh-invalid", "Сессия истекла. Войдите снова.")
        s.previousRefresh = s.refresh
        tokens(s)
    },
    "POST m/v1/auth/logout" to {
        state.sessions.firstOrNull { it.refresh == json.s("refreshToken") }?.let {
            state.sessions.remove(it)
            state.closeStreams { l -> l.session == it }
        }
    },
    "GET m/v1/app/latest" to {
        val current = query["currentVersionCode"]?.toIntOrNull() ?: throw bad("Нет currentVersionCode.")
        if (query["platform"] != "android") throw notFound("Нет выпусков для этой платформы.")
        val app = state.seed.o("app")!!
        val latest = app.s("versionCode")!!.toInt()
        val required = current < (app.s("minVersionCode")?.toInt() ?: 0)
        obj(
            "latest" to if (latest > current) {
                JsonObject(app - "minVersionCode" + ("mandatory" to JsonPrimitive(required)) + ("downloadUrl" to JsonPrimitive(release(app))))
            } else null,
            "required" to required,
        )
    },
    // Файл выпуска по ссылке из app/latest: заменитель APK, текст о том, что это.
    "GET releases/{file}" to {
        val app = state.seed.o("app")!!
        if (params[0] != app.s("downloadUrl")!!.substringAfterLast('/')) throw notFound("Нет такого файла выпуска.")
        val text = "Заменитель файла выпуска GreenWay ${app.s("versionName")} (stubs/server): настоящей сборки у стенда нет.\n"
        Binary(text.toByteArray(), "text/plain; charset=utf-8")
    },

    // --- профиль ---
    "GET m/v1/me" to { me(driver) },
    "POST m/v1/me/accept-policy" to { driver.mustAcceptPolicy = false },
    "POST m/v1/me/pin" to {
        val d = driver
        val pin = json.s("newPin") ?: ""
        if (json.s("currentPin") != d.pin) throw ApiError(422, "invalid-pin", "Неверный текущий PIN-код.")
        if (!pin.matches(Regex("\\d{4}"))) throw bad("PIN-код — 4 цифры.", "invalid-new-pin")
        if (pin == d.pin) throw ApiError(422, "pin-unchanged", "Новый PIN-код совпадает с текущим.")
        d.pin = pin
        d.mustChangePin = false
        // Смена PIN закрывает все прочие сессии водителя.
        state.sessions.filter { it.driver == d && it != session }.forEach(state::revoke)
    },
    "GET m/v1/me/vehicle" to { obj("vehicle" to driver.vehicleJson()) },
    "POST m/v1/me/change-requests" to {
        val d = driver
        val payload = part("payload")?.text?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }
            ?: throw bad("Нет payload.")
        val type = payload.s("targetType")?.takeIf { it in setOf("personal", "driver", "vehicle", "carrier") }
            ?: throw bad("Неизвестный тип заявки.")
        if (payload.a("fields").isEmpty()) throw bad("Нет изменённых полей.")
        if (payload.a("photoKinds").size != parts.count { it.name == "photos" }) throw bad("Фото не соответствуют photoKinds.")
        if (d.changeRequests.any { it.s("targetType") == type }) {
            throw ApiError(409, "change-request-pending", "Заявка на изменение этих данных уже на проверке.")
        }
        val cr = obj("id" to state.nextId("cr"), "targetType" to type, "status" to "pending", "createdAt" to state.now(),
            "fields" to payload["fields"])
        d.changeRequests += cr
        state.emit(d, "verification.submitted", id = cr.s("id"))
        obj("id" to cr.s("id"), "status" to "pending")
    },

    // --- путевой лист ---
    "GET m/v1/me/waybill-readiness" to {
        val d = driver
        val r = readiness(d)
        j(mapOf("ready" to (r == null), "pendingReturn" to d.waybills.firstOrNull { it.returnPending }?.let(::pendingReturn)) + r.orEmpty())
    },
    "GET m/v1/me/waybill-options" to {
        val d = driver
        val b = d.branch
        val opts = b.o("options") ?: throw notFound()
        // Блок тахографа действует только для ТС без тахографа.
        val gated = if (d.vehicle?.s("tachographInstalled") == "false") opts else JsonObject(opts - "tachographBlock")
        if (b.a("trailers").isEmpty()) gated
        else JsonObject(gated + ("trailers" to obj("items" to b.a("trailers"), "max" to (b.s("trailersMax")?.toInt() ?: 1))))
    },
    "GET m/v1/me/waybill-outside-points" to { obj("allowed" to (driver.branch.s("outsidePoints") == "true")) },
    "GET m/v1/med-points" to { driver; obj("points" to state.seed.a("medPoints")) },
    "GET m/v1/me/mileage-policy" to {
        val d = driver
        if (d.vehicle == null) throw notFound("Нет закреплённого транспортного средства.")
        obj("maxMileage" to d.mileage + state.settings.maxMileage, "currentMileage" to d.mileage, "allowDecrease" to false)
    },
    "POST m/v1/me/waybills" to { initiate(driver) },
    "POST m/v1/me/med-exams/{id}/submit" to {
        val d = driver
        val w = d.waybills.firstOrNull { it.med.id == params[0] } ?: throw notFound("Медосмотр не найден.")
        if (!w.open || w.med.status != "draft") throw ApiError(409, "exam-already-submitted", "Медосмотр уже принят.")
        val payload = payload("MED", w.med.id)
        if (part("video")?.bytes?.isNotEmpty() != true) throw bad("Нет видео осмотра.", "video-required")
        // Вердикт медработника: жалобы на самочувствие или нет снимков приборов — не допущен.
        val noPhotos = listOf("alcotester", "tonometer", "thermometer").filter { p -> part(p)?.bytes?.isNotEmpty() != true }
        val ok = payload.s("complaints").isNullOrBlank() && noPhotos.isEmpty()
        verdict(d, w, tech = false, ok, if (noPhotos.isEmpty()) "Есть жалобы на самочувствие." else "Нет снимков приборов.")
        obj("id" to w.med.id, "status" to w.med.status)
    },
    "POST m/v1/me/photo-controls/{id}/submit" to {
        val d = driver
        val w = d.waybills.firstOrNull { it.photoControlId == params[0] } ?: throw notFound("Фотоконтроль не найден.")
        if (!w.open || w.photoSubmittedAt != null) throw ApiError(409, "exam-already-submitted", "Фотоконтроль уже принят.")
        val mileage = payload("PHOTO_CONTROL", w.photoControlId).s("mileage")?.toIntOrNull() ?: throw bad("Нет пробега.")
        val missing = listOf("front", "left", "rear", "right", "dashboard").filter { part(it)?.bytes?.isNotEmpty() != true }
        if (missing.isNotEmpty()) throw bad("Нужны все фото ТС.", "photos-required", mapOf("missing" to missing))
        w.photoSubmittedAt = state.now()
        // Механик не принимает пробег меньше текущего или больше допустимого за смену.
        val ok = mileage >= d.mileage && mileage - d.mileage <= state.settings.maxMileage
        if (ok) { d.mileage = mileage; w.startMileage = mileage }
        verdict(d, w, tech = true, ok, "Показания одометра не сходятся с пробегом ТС.")
        obj("id" to w.photoControlId, "status" to w.tech.status)
    },
    "POST m/v1/me/waybills/{id}/med-attempt" to { attempt(tech = false) },
    "POST m/v1/me/waybills/{id}/tech-attempt" to { attempt(tech = true) },
    "POST m/v1/me/waybills/{id}/close" to {
        val d = driver
        val w = waybill(d)
        if (!w.open) throw ApiError(409, "waybill-closed", "Путевой лист уже закрыт.")
        state.close(w, if (w.formedAt != null) "driver" else "cancelled", state.now())
        state.emit(d, "waybill.closed", id = w.id, waybillId = w.id)
        waybillJson(w)
    },
    "POST m/v1/me/waybills/{id}/return" to {
        val d = driver
        val w = waybill(d)
        if (w.returnAt != null) throw ApiError(409, "return-already-submitted", "Данные возврата уже поданы.")
        if (!w.returnPending) throw ApiError(409, "return-not-required", "Данные возврата не требуются.")
        val mileage = part("payload")?.text?.let { Json.parseToJsonElement(it) as? JsonObject }?.s("mileage")?.toIntOrNull()
            ?: throw bad("Нет пробега.")
        val photos = parts.count { it.name == "photos" && it.bytes.isNotEmpty() }
        if (photos !in 1..4) throw bad("Нужно от 1 до 4 фото.", "photos-required")
        if (mileage < d.mileage) {
            throw ApiError(409, "mileage-below-current", "Пробег меньше текущего.", mapOf("current" to d.mileage.toString()))
        }
        w.returnPending = false
        w.returnMileage = mileage
        w.returnAt = state.now()
        d.mileage = mileage
        state.emit(d, "waybill.updated", id = w.id, waybillId = w.id)
        obj("id" to w.id, "returnMileage" to mileage, "returnAt" to w.returnAt, "photoCount" to photos)
    },
    "GET m/v1/me/waybills" to { obj("items" to driver.waybills.reversed().map { waybillJson(it) }) },
    "GET m/v1/me/waybills/{id}/epl/download" to {
        val w = waybill(driver)
        if (w.formedAt == null) throw ApiError(404, "epl-not-ready", "Документ ещё формируется. Попробуйте позже.")
        Binary(eplPdf(w), "application/pdf")
    },

    // --- окно ПРТО и адрес стоянки ---
    "PUT m/v1/me/prto-window" to { savePrto(driver) },
    "GET m/v1/me/prto-window/address-suggestions" to {
        driver
        val q = query["q"]?.trim().orEmpty()
        if (q.length < 3) throw bad("Запрос короче 3 символов.")
        obj("available" to true, "suggestions" to addresses(q).take(10).map {
            obj("text" to it.s("value"), "latitude" to it.s("lat")?.toDouble(), "longitude" to it.s("lon")?.toDouble())
        })
    },

    // --- геометки ---
    "POST m/v1/me/geo-points" to {
        val d = driver
        if (!d.geoLog) throw ApiError(403, "geo-log-disabled", "Геометки для вас отключены.")
        val points = json.a("points").map { it as? JsonObject ?: throw bad("Точка — объект.") }
        if (points.size !in 1..50) throw bad("В пакете от 1 до 50 точек.")
        for (p in points) {
            if (p.s("id").isNullOrBlank() || p.s("code").isNullOrBlank() ||
                runCatching { Instant.parse(p.s("capturedAt")) }.isFailure
            ) throw bad("Точка без id, code или capturedAt.")
        }
        val accepted = points.count { d.geoPoints.putIfAbsent(it.s("id")!!, it) == null }
        obj("accepted" to accepted, "duplicates" to points.size - accepted)
    },

    // --- подписка и баланс ---
    "GET m/v1/me/subscription/options" to {
        val d = driver
        if (legacy(d)) throw notFound("Сроки подписки для вашего парка недоступны.")
        obj("tier" to state.seed.o("subscription")?.o("tier"), "terms" to state.terms.map { it.json },
            "oneTime" to state.price("oneTimePrice")?.let { obj("price" to it) }, "balance" to d.balance)
    },
    "GET m/v1/me/subscription-tiers" to { if (legacy(driver)) state.tiers.map { it.json } else emptyList() },
    "POST m/v1/me/subscription/purchase" to {
        val d = driver
        val days = json.s("days")
        val tierId = json.s("tierId")
        if (days == null && tierId == null) throw bad("Укажите срок или тариф.")
        val plan = (if (legacy(d)) state.tiers.firstOrNull { it.id == tierId } else state.terms.firstOrNull { it.days.toString() == days })
            ?: throw notFound("Этот тариф недоступен.")
        d.subscription?.let {
            if (it.plan == plan) throw ApiError(409, "subscription-conflict", "Эта подписка уже оплачена.")
            throw ApiError(409, "subscription-active", "Подписка уже действует.", mapOf("activeUntil" to it.endAt))
        }
        state.missing(d, plan.price)?.let {
            throw ApiError(409, "insufficient-funds", "Недостаточно средств на балансе.", mapOf("price" to plan.price, "missing" to it))
        }
        state.activate(d, plan)
        d.renewPlan = null
        d.renewFailure = null
        obj("subscription" to subscriptionJson(d.subscription!!), "balance" to d.balance, "autoRenew" to autoRenewJson(d))
    },
    "PUT m/v1/me/subscription/auto-renew" to {
        val d = driver
        val enabled = json.s("enabled")?.toBooleanStrictOrNull() ?: throw bad("Нет enabled.")
        if (enabled) {
            val sub = d.subscription ?: throw ApiError(409, "no-subscription", "Нет действующей подписки.")
            if (!sub.plan.autoRenewAvailable) throw ApiError(409, "auto-renew-unavailable", "Автопродление для этой подписки недоступно.")
        } else {
            d.renewPlan = null
        }
        d.autoRenew = enabled
        d.renewFailure = null
        state.emit(d, "subscription.updated", id = d.subscription?.id)
        autoRenewJson(d)
    },
    "GET m/v1/me/balance/operations" to {
        val d = driver
        val limit = query["limit"]?.toIntOrNull() ?: 20
        if (limit !in 1..100) throw bad("limit от 1 до 100.")
        val ops = d.operations.asReversed()
        val from = query["cursor"]?.let { c ->
            ops.indexOfFirst { it.id == c }.takeIf { it >= 0 }?.plus(1) ?: throw bad("Неизвестный курсор.", "invalid-cursor")
        } ?: 0
        val page = ops.drop(from).take(limit)
        obj(
            "items" to page.map {
                obj("id" to it.id, "createdAt" to it.at, "amount" to it.amount, "title" to it.title, "balanceAfter" to it.balanceAfter)
            },
            "nextCursor" to page.lastOrNull()?.id?.takeIf { from + page.size < ops.size },
            "balance" to d.balance,
        )
    },

    // --- уведомления и сервисные сообщения ---
    "GET m/v1/me/notifications" to {
        val d = driver
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val offset = query["offset"]?.toIntOrNull() ?: 0
        if (limit !in 1..100 || offset < 0) throw bad("limit от 1 до 100, offset ≥ 0.")
        obj("items" to d.notifications.drop(offset).take(limit).map {
            obj("id" to it.id, "type" to it.type, "title" to it.title, "body" to it.body, "requestId" to it.requestId,
                "read" to it.read, "createdAt" to it.createdAt)
        }, "total" to d.notifications.size, "unread" to d.notifications.count { !it.read })
    },
    "POST m/v1/me/notifications/read" to {
        val ids = (json["ids"] as? JsonArray)?.map { (it as JsonPrimitive).content }
        val marked = driver.notifications.filter { !it.read && (ids == null || it.id in ids) }
        marked.forEach { it.read = true }
        obj("updated" to marked.size)
    },
    "GET m/v1/me/service-messages" to { driver.serviceMessages.toList() },
    "POST m/v1/me/service-messages/{id}/ack" to {
        if (!driver.serviceMessages.removeIf { it.s("id") == params[0] }) throw notFound("Сообщение не найдено.")
        state.emit(driver, "service_message.acked", id = params[0])
    },

    // --- поддержка ---
    "GET m/v1/me/support/themes" to { driver; state.seed.a("supportThemes") },
    "GET m/v1/me/support/tickets" to {
        driver.tickets.filter {
            when (query["scope"]) { null, "all" -> true; "closed", "archive" -> it.status == "closed"; else -> it.status != "closed" }
        }.reversed().map {
            obj("id" to it.id, "status" to it.status, "subject" to subject(it), "createdAt" to it.createdAt,
                "updatedAt" to it.messages.last().at, "lastMessage" to it.messages.last().body)
        }
    },
    "GET m/v1/me/support/tickets/{id}" to { ticketJson(ticket(driver)) },
    "POST m/v1/me/support/tickets" to {
        val d = driver
        val raw = part("themeIds")?.text?.trim().orEmpty()
        val ids = if (raw.startsWith("[")) Json.parseToJsonElement(raw).let { it as JsonArray }.map { (it as JsonPrimitive).content }
        else raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val known = state.seed.a("supportThemes").map { (it as JsonObject).s("id") }
        if (ids.isEmpty() || ids.any { it !in known }) throw bad("Выберите тему обращения.", "invalid-theme")
        val t = Ticket(state.nextId("t"), ids, state.now())
        addMessage(t)
        d.tickets += t
        ticketJson(t)
    },
    "POST m/v1/me/support/tickets/{id}/messages" to { ticketJson(ticket(driver).also { addMessage(it, json.s("body")) }) },
    "POST m/v1/me/support/tickets/{id}/attachments" to { ticketJson(ticket(driver).also { addMessage(it) }) },
    "GET m/v1/me/support/tickets/{id}/attachments/{aid}" to {
        val a = ticket(driver).messages.flatMap { it.attachments }.firstOrNull { it.id == params[1] }
            ?: throw notFound("Вложение не найдено.")
        Binary(a.bytes, a.type)
    },

    // --- realtime ---
    "POST m/v1/realtime/ticket" to {
        driver
        val t = UUID.randomUUID().toString()
        val until = state.now().plusSeconds(state.settings.ticketSeconds.toLong())
        state.tickets[t] = session to until
        obj("ticket" to t, "expiresAt" to until)
    },
    "GET m/v1/realtime/stream" to {
        val (s, until) = state.tickets.remove(query["ticket"] ?: "") ?: throw ApiError(401, "ticket-invalid", "Тикет недействителен.")
        if (until < state.now() || s !in state.sessions) throw ApiError(401, "ticket-expired", "Тикет истёк.")
        Stream(s)
    },

    // --- DaData (подсказки и обратный геокод по списку адресов) ---
    "POST suggest/address" to {
        dadataKey()
        // Suggestions here are the seeded addresses whose text contains every word of the query as
        // a substring, in seed order. DaData searches its own address base with its own matching,
        // so results, order and tolerance for typos differ from this stub.
        obj("suggestions" to addresses(json.s("query") ?: "").take(json.s("count")?.toInt()?.coerceIn(1, 20) ?: 10).map(::dadata))
    },
    "POST geolocate/address" to {
        dadataKey()
        val lat = json.s("lat")?.toDoubleOrNull() ?: throw bad("Нет lat.")
        val lon = json.s("lon")?.toDoubleOrNull() ?: throw bad("Нет lon.")
        val radius = (json.s("radius_meters")?.toInt() ?: 100).coerceIn(1, 1000)
        fun dist(a: JsonObject): Double {
            val dy = (a.s("lat")!!.toDouble() - lat) * 111_195
            val dx = (a.s("lon")!!.toDouble() - lon) * 111_195 * cos(Math.toRadians(lat))
            return sqrt(dx * dx + dy * dy)
        }
        // Nearness is computed on the seeded list alone, with a flat approximation of about 111
        // 195 m per degree, shrunk by the cosine of the latitude for longitude. Matches are sorted
        // nearest first. DaData looks the point up in its own base of houses instead, so an empty
        // seed list or a point far from every seeded address gives no suggestions here.
        val near = state.seed.a("addresses").map { it as JsonObject }.filter { dist(it) <= radius }.sortedBy(::dist)
        obj("suggestions" to near.take(json.s("count")?.toInt() ?: 10).map(::dadata))
    },
)

/** Ссылка на файл выпуска — на адресе и порту, по которым к стенду обратились (у эмулятора это не 127.0.0.1). */
private fun Call.release(app: JsonObject) =
    "http://${ex.requestHeaders.getFirst("Host")}/${app.s("downloadUrl")}"

private fun Call.tokens(s: Session): JsonObject {
    val now = state.now()
    s.access = UUID.randomUUID().toString()
    s.refresh = UUID.randomUUID().toString()
    s.accessUntil = now.plus(Duration.ofMinutes(state.settings.accessTtlMinutes.toLong()))
    s.refreshUntil = now.plus(Duration.ofDays(state.settings.refreshTtlDays.toLong()))
    return obj("accessToken" to s.access, "refreshToken" to s.refresh, "refreshExpiresAt" to s.refreshUntil)
}

private fun Call.me(d: Driver) = obj(
    "driver" to JsonObject(d.profile + ("id" to JsonPrimitive(d.id)) + ("phone" to JsonPrimitive(d.phone))),
    "branch" to obj("id" to d.branch.s("id"), "name" to d.branch.s("name")),
    "activeVehicle" to d.vehicleJson(),
    "openChangeRequests" to d.changeRequests,
    "activeWaybill" to d.activeWaybill?.let { waybillJson(it) },
    "subscription" to d.subscription?.let(::subscriptionJson),
    "eplFormation" to obj("enabled" to (d.branch.s("eplFormation") != "false")),
    "waybillsToday" to obj("count" to createdToday(d), "limit" to state.settings.dailyWaybills, "resetAt" to nextMidnight()),
    "waybillHistory" to obj("enabled" to true),
    "autoRenew" to autoRenewJson(d),
    "documentDeadlines" to obj("warningDays" to 30, "urgentDays" to 7),
    "prtoWindow" to if (d.branch.s("prtoWindow") == "true") prtoJson(d) else null,
    "geoLog" to obj("enabled" to d.geoLog),
    "mustChangePin" to d.mustChangePin,
    "mustAcceptPolicy" to d.mustAcceptPolicy,
    "balance" to d.balance,
)

private fun Call.createdToday(d: Driver) = d.waybills.count { LocalDate.ofInstant(it.createdAt, MOSCOW) == state.today() }
private fun Call.nextMidnight(): Instant = state.today().plusDays(1).atStartOfDay(MOSCOW).toInstant()
private fun Call.legacy(d: Driver) = d.branch.s("legacyCatalog") == "true"

/** Что мешает выдаче ПЛ: первая найденная причина (status, target, missing, message) или null. */
private fun Call.readiness(d: Driver): Map<String, Any?>? {
    fun expired(date: String?) = date == null || LocalDate.parse(date.take(10)) < state.today()
    fun refuse(target: String, status: String, message: String, missing: List<String> = emptyList()) =
        mapOf("status" to status, "target" to target, "missing" to missing, "message" to message)
    val p = d.profile
    val noLicense = listOf("licenseNumber", "licenseExpiryDate").filter { p.s(it).isNullOrBlank() }
    if (noLicense.isNotEmpty()) return refuse("driver", "waybill-profile-incomplete", "Заполните данные водительского удостоверения.", noLicense)
    if (expired(p.s("licenseExpiryDate"))) {
        return refuse("driver", "waybill-profile-incomplete", "Истёк срок водительского удостоверения.", listOf("licenseExpiryDate"))
    }
    val v = d.vehicle ?: return refuse("vehicle", "waybill-profile-incomplete", "Нет закреплённого транспортного средства.", listOf("vehicle"))
    if (v.s("disabled") == "true") return refuse("vehicle", "vehicle-disabled", "Транспортное средство отключено.")
    val type = v.s("productType") ?: "taxi"
    val docs = listOfNotNull("osagoExpiryDate", "osgopExpiryDate".takeIf { type == "taxi" || type == "bus" }, "diagnosticCardExpiryDate")
        .filter { expired(v.s(it)) }
    if (docs.isNotEmpty()) return refuse("vehicle", "waybill-profile-incomplete", "Истёк срок документов транспортного средства.", docs)
    val c = v.o("carrier")
    if (c == null || c.s("disabled") == "true") return refuse("carrier", "carrier-disabled", "Перевозчик отключён. Обратитесь в парк.")
    if (type == "taxi" && expired(c.s("permitValidUntil"))) {
        return refuse("carrier", "waybill-profile-incomplete", "Истёк срок разрешения перевозчика.", listOf("permitValidUntil"))
    }
    if (d.branch.s("prtoWindow") == "true" && (d.window == null || d.address == null)) {
        return refuse("prto", "prto-window-required", "Укажите окно ПРТО и место стоянки.")
    }
    return null
}

/** Выдача ПЛ: проверки по порядку, оплата (подписка, сверх пакета или разовая) и создание. */
private fun Call.initiate(d: Driver): JsonObject {
    if (d.activeWaybill != null) throw ApiError(409, null, "Путевой лист уже открыт.")
    if (d.branch.s("eplFormation") == "false") throw ApiError(403, "epl-formation-disabled", "Выписка путевых листов в парке отключена.")
    d.waybills.firstOrNull { it.returnPending }?.let {
        throw ApiError(422, "return-data-required", "Сначала внесите данные возврата с линии.", mapOf("pendingReturn" to pendingReturn(it)))
    }
    readiness(d)?.let { throw ApiError(422, it["status"] as String, it["message"] as String, it - "status" - "message") }
    if (createdToday(d) >= state.settings.dailyWaybills) {
        throw ApiError(403, "daily-limit-reached", "Дневной лимит путевых листов исчерпан.", mapOf(
            "description" to "Сегодня можно оформить не более ${state.settings.dailyWaybills} путевых листов.", "resetAt" to nextMidnight()))
    }
    val trip = trip(d)
    val sub = d.subscription
    val price: BigDecimal?
    if (sub != null) {
        val unlimited = state.seed.o("subscription")?.o("tier")?.s("techUnlimited") == "true"
        if (!unlimited && sub.techUsed >= sub.plan.techTotal) {
            throw ApiError(403, "tech-limit-reached", "Техосмотры по подписке закончились.", mapOf("description" to "Техосмотры по подписке закончились."))
        }
        price = if (sub.medUsed < sub.plan.medTotal) null else {
            val p = state.price("medOveragePrice")
                ?: throw ApiError(403, "med-limit-reached", "Медосмотры по подписке закончились.", mapOf("description" to "Медосмотры по подписке закончились."))
            if (json.s("acceptMedOverage") != "true") throw ApiError(403, "med-overage-required", "Медосмотры по подписке закончились: осмотр сверх пакета платный.", mapOf("price" to p))
            state.missing(d, p)?.let {
                throw ApiError(403, "med-overage-insufficient-funds", "Недостаточно средств для осмотра сверх пакета.", mapOf("price" to p, "shortBy" to it))
            }
            p
        }
        sub.medUsed++
        sub.techUsed++
    } else {
        val p = state.price("oneTimePrice") ?: throw ApiError(403, "no-subscription", "Для выдачи путевого листа нужна подписка.")
        val oneTime = obj("price" to p)
        if (json.s("oneTimeAccept") != "true") throw ApiError(403, "one-time-required", "Подписки нет: можно оплатить разовый путевой лист.", mapOf("oneTime" to oneTime))
        state.missing(d, p)?.let {
            throw ApiError(403, "one-time-insufficient-funds", "Недостаточно средств для разового путевого листа.", mapOf("oneTime" to oneTime, "missing" to it))
        }
        price = p
    }
    price?.let { state.charge(d, it, if (sub != null) "Медосмотр сверх пакета" else "Разовый путевой лист") }
    val w = Waybill(state.nextId("wb"), d.waybills.size + 1, state.now(), d.vehicle?.s("licensePlate"), trip, price,
        Exam(state.nextId("med")), Exam(state.nextId("tech")), state.nextId("pc"), d.mileage)
    d.waybills += w
    state.emit(d, "waybill.created", id = w.id, waybillId = w.id)
    return obj("id" to w.id, "medExamId" to w.med.id, "photoControlId" to w.photoControlId)
}

/** Рейсовые параметры по настройкам парка: вид перевозки/сообщения, доп. поля, многодневность, прицепы, тахограф. */
private fun Call.trip(d: Driver): JsonObject {
    val opts = d.branch.o("options") ?: JsonObject(emptyMap())
    fun refuse(status: String, field: String, message: String, code: Int = 422) = ApiError(code, status, message, mapOf("field" to field))
    fun choice(key: String, list: String, what: String): String? {
        val values = opts.a(list).map { (it as JsonObject).s("value") }
        val v = json.s(key)
        if (values.isEmpty()) return v
        if (v == null) throw refuse("trip-params-required", key, "Выберите $what.")
        if (v !in values) throw refuse("trip-params-invalid", key, "Недопустимый $what.")
        return v
    }
    val transport = choice("transportKind", "transportKinds", "вид перевозки") ?: opts.o("fixedTransportKind")?.s("value")
    val message = choice("messageKind", "messageKinds", "вид сообщения")
    val multiDay = json.s("multiDay") == "true"
    if (multiDay && (message != "intercity" || opts.o("multiDay") == null)) {
        throw refuse("trip-params-invalid", "multiDay", "Многодневный рейс — только для междугородного сообщения.")
    }
    val values = json.o("trip") ?: JsonObject(emptyMap())
    val fields = opts.a("extraFields").map { it as JsonObject }
    values.keys.firstOrNull { k -> fields.none { it.s("key") == k } }?.let { throw refuse("trip-params-invalid", it, "Неизвестное поле рейса.") }
    for (f in fields) {
        val v = values.s(f.s("key")!!)
        val max = f.s("maxLength")?.toInt() ?: 300
        if (v != null && v.length > max) throw refuse("trip-params-invalid", f.s("key")!!, "Поле «${f.s("label")}» длиннее $max символов.")
    }
    val ids = json.a("trailerIds").map { (it as JsonPrimitive).content }
    val trailers = ids.map { id ->
        d.branch.a("trailers").map { it as JsonObject }.firstOrNull { it.s("id") == id } ?: throw refuse("trip-params-invalid", "trailerIds", "Прицеп не найден.")
    }
    if (ids.toSet().size != ids.size || ids.size > (d.branch.s("trailersMax")?.toInt() ?: 1)) {
        throw refuse("trip-params-invalid", "trailerIds", "Недопустимый набор прицепов.")
    }
    state.drivers.flatMap { it.waybills }.filter { it.open }.flatMap { it.trip.a("trailers") }
        .map { (it as JsonObject).s("id") }.firstOrNull { it in ids }
        ?.let { throw refuse("trailer-busy", "trailerIds", "Прицеп уже в рейсе по другому путевому листу.", 409) }
    val block = opts.o("tachographBlock")
    val exempt = block?.o("exemptWhen")?.let { ex ->
        (ex.s("transportKind") ?: transport) == transport && (ex.s("messageKind") ?: message) == message
    } ?: false
    if (block != null && d.vehicle?.s("tachographInstalled") == "false" && !exempt) {
        throw ApiError(422, "tachograph-required", block.s("message") ?: "Нужен тахограф.", mapOf("description" to block.s("description")))
    }
    return JsonObject(values + obj(
        "productType" to opts.s("productType"), "transportKind" to transport, "messageKind" to message,
        "multiDayDays" to if (multiDay) opts.o("multiDay")?.s("maxDays")?.toInt() ?: 1 else null, "trailers" to trailers,
    ))
}

private fun Call.payload(type: String, id: String): JsonObject {
    val p = part("payload")?.text?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }
    if (p == null || p.s("type") != type || p.s("requestId") != id) throw bad("payload не соответствует осмотру.")
    return p
}

/** Итог осмотра: отказ требует доп. попытки, оба принятых осмотра формируют ПЛ и ЭПЛ. */
private fun Call.verdict(d: Driver, w: Waybill, tech: Boolean, ok: Boolean, reason: String) {
    val exam = if (tech) w.tech else w.med
    val kind = if (tech) "tech_exam" else "med_exam"
    exam.status = if (ok) "approved" else "rejected"
    if (tech) w.techAttemptRequired = !ok else w.medAttemptRequired = !ok
    val what = if (tech) "Техосмотр" else "Медосмотр"
    state.notify(d, "${kind}_${exam.status}", if (ok) "$what пройден" else "$what не пройден", if (ok) "" else reason, exam.id)
    state.emit(d, "$kind.${exam.status}", id = exam.id, waybillId = w.id)
    if (w.med.status == "approved" && w.tech.status == "approved") {
        val now = state.now()
        w.status = "formed"
        w.formedAt = now
        w.expiresAt = now.plus(Duration.ofHours(w.trip.s("multiDayDays")?.toLong()?.times(24) ?: state.settings.waybillHours.toLong()))
        w.revision++
        state.notify(d, "waybill_formed", "Путевой лист оформлен", "Путевой лист №${w.seq} готов.", w.id)
        state.emit(d, "epl.ready", id = w.id, waybillId = w.id)
    }
}

private fun Call.attempt(tech: Boolean): JsonObject {
    val d = driver
    val w = waybill(d)
    if (!w.open || !(if (tech) w.techAttemptRequired else w.medAttemptRequired)) {
        throw ApiError(409, "${if (tech) "tech" else "med"}-attempt-not-required", "Дополнительная попытка не нужна.")
    }
    val price = state.price(if (tech) "techAttemptPrice" else "medAttemptPrice") ?: throw notFound("Попытки не продаются.")
    state.missing(d, price)?.let { throw ApiError(409, "insufficient-funds", "Недостаточно средств на балансе.", mapOf("price" to price, "missing" to it)) }
    state.charge(d, price, if (tech) "Дополнительная попытка техосмотра" else "Дополнительная попытка медосмотра")
    if (tech) {
        w.tech = Exam(state.nextId("tech"))
        w.photoControlId = state.nextId("pc")
        w.photoSubmittedAt = null
        w.techAttemptRequired = false
    } else {
        w.med = Exam(state.nextId("med"))
        w.medAttemptRequired = false
    }
    state.emit(d, "waybill.updated", id = w.id, waybillId = w.id)
    return waybillJson(w)
}

private fun Call.waybill(d: Driver) = d.waybills.firstOrNull { it.id == params[0] } ?: throw notFound("Путевой лист не найден.")

private fun Call.waybillJson(w: Waybill) = obj(
    "id" to w.id, "status" to w.status, "seqNumber" to w.seq, "vehicle" to obj("licensePlate" to w.plate),
    "med" to obj("id" to w.med.id, "status" to w.med.status), "tech" to obj("id" to w.tech.id, "status" to w.tech.status),
    "photoControl" to obj("id" to w.photoControlId, "submittedAt" to w.photoSubmittedAt),
    "formedAt" to w.formedAt, "expiresAt" to w.expiresAt, "closedAt" to w.closedAt, "closeReason" to w.closeReason,
    "createdAt" to w.createdAt,
    "epl" to obj("ready" to (w.formedAt != null), "revision" to w.revision.takeIf { it > 0 }?.toString()),
    "medOveragePrice" to state.price("medOveragePrice"), "trip" to w.trip,
    "returnData" to if (w.closedAt != null && w.formedAt != null) {
        obj("mode" to "driver", "pending" to w.returnPending, "mileage" to w.returnMileage, "at" to w.returnAt, "submittedAt" to w.returnAt)
    } else null,
    "purchase" to obj(
        "price" to w.price, "medAttemptPrice" to state.price("medAttemptPrice"), "medAttemptRequired" to w.medAttemptRequired,
        "techAttemptPrice" to state.price("techAttemptPrice"), "techAttemptRequired" to w.techAttemptRequired,
    ),
)

private fun pendingReturn(w: Waybill) = obj(
    "waybillId" to w.id, "seqNumber" to w.seq, "licensePlate" to w.plate, "closedAt" to w.closedAt,
    "startMileage" to w.startMileage, "maxPhotos" to 4,
)

/** ЭПЛ: одностраничный PDF с данными путевого листа (латиницей — без встроенных шрифтов). */
private fun eplPdf(w: Waybill): ByteArray {
    val cyr = "АВЕКМНОРСТУХ".zip("ABEKMHOPCTYX").toMap()
    val lines = listOf("Electronic waybill No ${w.seq}", "ID: ${w.id}", "Vehicle: ${w.plate}", "Formed: ${w.formedAt}",
        "Valid until: ${w.expiresAt}", "Status: ${w.status}", "Revision: ${w.revision}")
    val text = lines.mapIndexed { i, l ->
        val ascii = l.map { cyr[it] ?: it.takeIf { c -> c.code < 128 } ?: '?' }.joinToString("").replace(Regex("[()\\\\]"), "\\\\$0")
        "BT /F1 12 Tf 50 ${780 - i * 18} Td ($ascii) Tj ET"
    }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
    )
    val pdf = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = pdf.length
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
    pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return pdf.toString().toByteArray(Charsets.ISO_8859_1)
}

/** Окно ПРТО и адрес: первое задание действует сразу, смена — с ближайшего срока и не чаще prtoChangeDays. */
private fun Call.savePrto(d: Driver): JsonObject {
    if (d.branch.s("prtoWindow") != "true") throw ApiError(409, "prto-window-disabled", "Окна ПРТО у вашего парка не используются.")
    val now = state.now()
    val st = state.settings
    val window = json.o("window")?.let { w ->
        fun hm(v: String?): Int {
            val (h, m) = Regex("(\\d{2}):(\\d{2})").matchEntire(v ?: "")?.destructured ?: throw bad("Время — в формате ЧЧ:ММ.")
            if (h.toInt() > 23 || m.toInt() > 59) throw bad("Время — в формате ЧЧ:ММ.")
            return h.toInt() * 60 + m.toInt()
        }
        val start = hm(w.s("start"))
        val length = ((hm(w.s("end")) - start) % 1440 + 1440) % 1440
        if (length == 0 || length < st.prtoMinHours * 60 || length > st.prtoMaxHours * 60) {
            throw ApiError(422, "prto-window-invalid-length", "Окно должно длиться от ${st.prtoMinHours} до ${st.prtoMaxHours} часов.",
                mapOf("minHours" to st.prtoMinHours, "maxHours" to st.prtoMaxHours))
        }
        d.windowChangeAllowedAt?.takeIf { it > now }?.let {
            throw ApiError(409, "prto-window-change-limit", "Окно уже меняли.", mapOf("allowedAt" to it))
        }
        (w.s("start")!! to w.s("end")!!) to start
    }
    val address = json.o("address")?.let { a ->
        if (a.s("text").isNullOrBlank()) throw bad("Пустой адрес.")
        d.addressChangeAllowedAt?.takeIf { it > now }?.let {
            throw ApiError(409, "prto-address-change-limit", "Адрес уже меняли.", mapOf("allowedAt" to it))
        }
        obj("text" to a.s("text")!!.trim(), "latitude" to a.s("latitude")?.toDouble(), "longitude" to a.s("longitude")?.toDouble())
    }
    if (window == null && address == null) throw bad("Нет изменений.")
    val cooldown = now.plus(Duration.ofDays(st.prtoChangeDays.toLong()))
    if (window != null) {
        if (d.window == null) d.window = window.first
        else {
            // Новое окно — с ближайшего своего начала, до которого не меньше часа.
            val today = state.today().atStartOfDay(MOSCOW).plusMinutes(window.second.toLong()).toInstant()
            d.pendingWindow = window.first to (if (Duration.between(now, today).toMinutes() < 60) today.plus(Duration.ofDays(1)) else today)
            d.windowChangeAllowedAt = cooldown
        }
    }
    if (address != null) {
        if (d.address == null) d.address = address
        else {
            d.pendingAddress = address to now.plus(Duration.ofHours(1))
            d.addressChangeAllowedAt = cooldown
        }
    }
    state.emit(d, "driver.updated", resource = "prto-window")
    return prtoJson(d)
}

private fun Call.prtoJson(d: Driver) = obj(
    "configured" to (d.window != null && d.address != null),
    "window" to d.window?.let { obj("start" to it.first, "end" to it.second) },
    "address" to d.address,
    "pendingWindow" to d.pendingWindow?.let { obj("start" to it.first.first, "end" to it.first.second, "effectiveFrom" to it.second) },
    "pendingAddress" to d.pendingAddress?.let { JsonObject(it.first + ("effectiveFrom" to JsonPrimitive(it.second.toString()))) },
    "windowChangeAllowedAt" to d.windowChangeAllowedAt?.takeIf { it > state.now() },
    "addressChangeAllowedAt" to d.addressChangeAllowedAt?.takeIf { it > state.now() },
    "limits" to obj("minHours" to state.settings.prtoMinHours, "maxHours" to state.settings.prtoMaxHours),
)

private fun subscriptionJson(s: Subscription) = obj(
    "id" to s.id, "name" to s.plan.name, "kind" to "term", "source" to "balance", "startAt" to s.startAt, "endAt" to s.endAt,
    "pricePaid" to s.plan.price, "replaceAllowed" to false, "termDays" to s.plan.days, "autoRenewAvailable" to s.plan.autoRenewAvailable,
    "limits" to obj("medTotal" to s.plan.medTotal, "techTotal" to s.plan.techTotal, "medUsed" to s.medUsed, "techUsed" to s.techUsed),
)

private fun autoRenewJson(d: Driver) = obj("enabled" to d.autoRenew, "lastFailure" to d.renewFailure, "retryUntil" to d.retryUntil)

private fun Call.ticket(d: Driver) = d.tickets.firstOrNull { it.id == params[0] } ?: throw notFound("Обращение не найдено.")

private fun Call.subject(t: Ticket) = state.seed.a("supportThemes").map { it as JsonObject }
    .filter { it.s("id") in t.themeIds }.joinToString(", ") { it.s("title")!! }

/** Сообщение водителя в обращение: текст (из [body] или части `body`), фото и файл логов. */
private fun Call.addMessage(t: Ticket, body: String? = part("body")?.text) {
    if (t.status == "closed") throw ApiError(409, "ticket-closed", "Обращение закрыто.")
    val files = parts.filter { it.filename != null && it.bytes.isNotEmpty() }
        .map { Attachment(state.nextId("att"), it.filename!!, it.type ?: "application/octet-stream", it.bytes) }
    val text = body?.trim().orEmpty()
    if (text.isEmpty() && files.none { it.type.startsWith("image/") }) throw bad("Пустое сообщение.")
    t.messages += Message(state.nextId("m"), "driver", text, state.now(), files)
}

private fun Call.ticketJson(t: Ticket) = obj(
    "id" to t.id, "status" to t.status, "subject" to subject(t), "themeIds" to t.themeIds, "createdAt" to t.createdAt,
    "updatedAt" to t.messages.last().at,
    "messages" to t.messages.map { m ->
        obj("id" to m.id, "author" to m.author, "body" to m.body, "createdAt" to m.at, "attachments" to m.attachments.map {
            obj("id" to it.id, "name" to it.name, "contentType" to it.type, "size" to it.bytes.size)
        })
    },
)

/** Адреса, содержащие все слова запроса. */
private fun Call.addresses(q: String): List<JsonObject> {
    val words = q.lowercase().split(Regex("[\\s,.]+")).filter { it.isNotBlank() }
    if (words.isEmpty()) return emptyList()
    return state.seed.a("addresses").map { it as JsonObject }.filter { a -> words.all { it in a.s("value")!!.lowercase() } }
}

/**
 * Each suggestion carries only value, unrestricted_value and five data fields. Real DaData
 * suggestions hold many more data fields. unrestricted_value repeats value here. qc_geo is the
 * same fixed string for every address, where DaData reports it per address.
 */
private fun dadata(a: JsonObject) = obj("value" to a.s("value"), "unrestricted_value" to a.s("value"), "data" to obj(
    "geo_lat" to a.s("lat"), "geo_lon" to a.s("lon"), "qc_geo" to "0", "house" to a.s("house"), "city_kladr_id" to a.s("cityKladrId"),
))

private fun Call.dadataKey() {
    // Any non-empty value after the "Token " prefix is accepted. DaData checks the key itself and
    // rejects one it does not know.
    if (ex.requestHeaders.getFirst("Authorization")?.let { it.startsWith("Token ") && it.length > 6 } != true) {
        throw ApiError(401, null, "Нет ключа API.")
    }
}
