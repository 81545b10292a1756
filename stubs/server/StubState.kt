// Stand-in for the app's backend (not part of the app): the server's in-memory state, seeded from a JSON
// data file, and the rules that change it over time (PRTO changes, waybill expiry, subscription renewal).
package ru.torreza.blackgroup.greeenway.stub

import java.io.File
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

val MOSCOW: ZoneId = ZoneId.of("Europe/Moscow")

class Settings(private val o: JsonObject?) {
    private fun i(key: String, default: Int) = o?.s(key)?.toInt() ?: default
    val accessTtlMinutes = i("accessTtlMinutes", 60)
    val refreshTtlDays = i("refreshTtlDays", 30)
    val pingSeconds = i("pingSeconds", 15)
    val streamMinutes = i("streamMinutes", 30)
    val maxStreams = i("maxStreams", 3)
    val ticketSeconds = i("ticketSeconds", 60)
    val maxLoginFailures = i("maxLoginFailures", 5)
    val lockMinutes = i("lockMinutes", 15)
    val dailyWaybills = i("dailyWaybills", 3)
    val waybillHours = i("waybillHours", 12)
    val maxMileage = i("maxMileage", 1500)
    val prtoMinHours = i("prtoMinHours", 3)
    val prtoMaxHours = i("prtoMaxHours", 8)
    val prtoChangeDays = i("prtoChangeDays", 7)
    val renewRetryDays = i("renewRetryDays", 3)
}

/** Тариф: срок подписки (`days`) или тариф старого каталога (`id`). */
class Plan(o: JsonObject) {
    val id = o.s("id") ?: "days-${o.s("days")}"
    val name = o.s("name") ?: "Подписка на ${o.s("days")} дн."
    val days = o.s("days")!!.toInt()
    val price = BigDecimal(o.s("price")!!)
    val medTotal = o.s("medTotal")?.toInt() ?: 0
    val techTotal = o.s("techTotal")?.toInt() ?: 0
    val autoRenewAvailable = o.s("autoRenewAvailable")?.toBoolean() ?: false
    val json = o
}

class Subscription(val id: String, val plan: Plan, val startAt: Instant, val endAt: Instant) {
    var medUsed = 0
    var techUsed = 0
}

class Session(val driver: Driver, var access: String, var refresh: String, var accessUntil: Instant, var refreshUntil: Instant) {
    var previousRefresh: String? = null
}

class Exam(val id: String, var status: String = "draft")

class Waybill(
    val id: String, val seq: Int, val createdAt: Instant, val plate: String?, val trip: JsonObject, val price: BigDecimal?,
    var med: Exam, var tech: Exam, var photoControlId: String, var startMileage: Int,
) {
    var status = "awaiting_exams"
    var photoSubmittedAt: Instant? = null
    var medAttemptRequired = false
    var techAttemptRequired = false
    var formedAt: Instant? = null
    var expiresAt: Instant? = null
    var closedAt: Instant? = null
    var closeReason: String? = null
    var returnPending = false
    var returnMileage: Int? = null
    var returnAt: Instant? = null
    var revision = 0
    val open get() = status == "awaiting_exams" || status == "formed"
}

class Note(val id: String, val type: String, val title: String, val body: String, val requestId: String?, val createdAt: Instant) {
    var read = false
}

class Op(val id: String, val at: Instant, val amount: BigDecimal, val title: String, val balanceAfter: BigDecimal)

class Attachment(val id: String, val name: String, val type: String, val bytes: ByteArray)

class Message(val id: String, val author: String, val body: String, val at: Instant, val attachments: List<Attachment>)

class Ticket(val id: String, val themeIds: List<String>, val createdAt: Instant) {
    var status = "open"
    val messages = mutableListOf<Message>()
}

class Listener(val session: Session, val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue())

class Driver(seed: JsonObject, val branch: JsonObject) {
    val id = seed.s("id")!!
    val phone = seed.s("phone")!!
    var pin = seed.s("pin")!!
    var blocked = seed.s("blocked") == "true"
    var profile: JsonObject = seed.o("profile") ?: JsonObject(emptyMap())
    var vehicle: JsonObject? = seed.o("vehicle")
    var mileage = vehicle?.s("currentMileage")?.toInt() ?: 0
    var mustChangePin = seed.s("mustChangePin") == "true"
    var mustAcceptPolicy = seed.s("mustAcceptPolicy") == "true"
    var geoLog = seed.s("geoLog") == "true"
    var loginFailures = 0
    var lockedUntil: Instant? = null

    /** Кошелёк: стартует пустым; пополнение — только из тестового кода ([StubState.credit]). */
    var balance: BigDecimal = BigDecimal.ZERO
    var subscription: Subscription? = null
    var autoRenew = false
    var renewPlan: Plan? = null
    var renewFailure: String? = null
    var retryUntil: Instant? = null

    var window: Pair<String, String>? = seed.o("prtoWindow")?.let { it.s("start")!! to it.s("end")!! }
    var address: JsonObject? = seed.o("prtoAddress")
    var pendingWindow: Pair<Pair<String, String>, Instant>? = null
    var pendingAddress: Pair<JsonObject, Instant>? = null
    var windowChangeAllowedAt: Instant? = null
    var addressChangeAllowedAt: Instant? = null

    val waybills = mutableListOf<Waybill>()
    val operations = mutableListOf<Op>()
    val notifications = mutableListOf<Note>()
    val serviceMessages = seed.a("serviceMessages").map { it as JsonObject }.toMutableList()
    val tickets = mutableListOf<Ticket>()
    val changeRequests = mutableListOf<JsonObject>()
    val geoPoints = mutableMapOf<String, JsonElement>()

    val activeWaybill: Waybill? get() = waybills.lastOrNull { it.open }
    fun vehicleJson(): JsonObject? = vehicle?.let { JsonObject(it + ("currentMileage" to JsonPrimitive(mileage))) }
}

class StubState(val seed: JsonObject) {
    /** Часы сервера; тесты могут сдвигать время. */
    var now: () -> Instant = Instant::now
    /** Выключатель мобильного API администратором (все m/v1 отвечают mobile-api-disabled). */
    var apiDisabled = false
    val settings = Settings(seed.o("settings"))
    val branches = seed.a("branches").associate { (it as JsonObject).s("id")!! to it }
    val drivers = seed.a("drivers").map { Driver(it as JsonObject, branches.getValue((it).s("branch")!!)) }
    val terms = seed.o("subscription")?.a("terms").orEmpty().map { Plan(it as JsonObject) }
    val tiers = seed.o("subscription")?.a("tiers").orEmpty().map { Plan(it as JsonObject) }
    fun price(key: String): BigDecimal? = seed.o("subscription")?.s(key)?.let(::BigDecimal)

    val sessions = mutableListOf<Session>()
    val tickets = mutableMapOf<String, Pair<Session, Instant>>()
    val listeners = mutableListOf<Listener>()
    private var counter = 0
    fun nextId(prefix: String) = "$prefix-${++counter}"

    init {
        for ((d, o) in drivers.zip(seed.a("drivers"))) for (n in (o as JsonObject).a("notifications")) {
            val note = n as JsonObject
            d.notifications += Note(nextId("n"), note.s("type")!!, note.s("title")!!, note.s("body") ?: "", null,
                Instant.parse(note.s("createdAt")!!)).apply { read = note.s("read") == "true" }
            d.notifications.sortByDescending { it.createdAt }
        }
    }

    /** Водитель по телефону: сравниваются последние 10 цифр (+7 / 8 / без кода — одно и то же). */
    fun driver(phone: String): Driver? = phone.filter(Char::isDigit).takeLast(10).let { p ->
        drivers.firstOrNull { it.phone.filter(Char::isDigit).takeLast(10) == p && p.length == 10 }
    }

    fun today(): LocalDate = LocalDate.ofInstant(now(), MOSCOW)

    /** Доменное событие realtime всем потокам водителя ([d] = null — всем). */
    fun emit(d: Driver?, type: String, id: String? = null, waybillId: String? = null, resource: String? = null) {
        val data = obj("type" to type, "resource" to resource, "id" to id, "driverId" to d?.id, "waybillId" to waybillId)
        listeners.filter { d == null || it.session.driver == d }.forEach { it.queue.offer(data.toString()) }
    }

    fun listen(s: Session): Listener? =
        if (listeners.count { it.session.driver == s.driver } >= settings.maxStreams) null
        else Listener(s).also { listeners += it }

    fun closeStreams(which: (Listener) -> Boolean = { true }) = listeners.filter(which).forEach { it.queue.offer(CLOSE) }

    /** Отзыв сессии: её токены больше не действуют, её потоки получают session.revoked и закрываются. */
    fun revoke(s: Session) {
        sessions.remove(s)
        val data = obj("type" to "session.revoked", "driverId" to s.driver.id).toString()
        listeners.filter { it.session == s }.forEach { it.queue.offer(data) }
        closeStreams { it.session == s }
    }

    fun notify(d: Driver, type: String, title: String, body: String, requestId: String? = null) {
        val note = Note(nextId("n"), type, title, body, requestId, now())
        d.notifications.add(0, note)
        emit(d, "notification.created", id = note.id)
    }

    /** Ответ сотрудника поддержки в обращение водителя. По HTTP недоступно: только для тестов. */
    fun supportReply(d: Driver, ticketId: String, body: String) {
        d.tickets.first { it.id == ticketId }.messages += Message(nextId("m"), "support", body, now(), emptyList())
        emit(d, "support_message.created", id = ticketId)
    }

    /** Списание с баланса (проверка достаточности — на вызывающем). */
    fun charge(d: Driver, amount: BigDecimal, title: String) {
        check(d.balance >= amount) { "balance" }
        d.balance -= amount
        d.operations += Op(nextId("op"), now(), amount.negate(), title, d.balance)
        emit(d, "balance.changed")
    }

    /** Зачисление на баланс. По HTTP недоступно: только для тестов. */
    fun credit(d: Driver, amount: BigDecimal, title: String = "Пополнение баланса") {
        d.balance += amount
        d.operations += Op(nextId("op"), now(), amount, title, d.balance)
        emit(d, "balance.changed")
    }

    /** Недостающая до [price] сумма или null, если баланса хватает. */
    fun missing(d: Driver, price: BigDecimal): BigDecimal? = (price - d.balance).takeIf { it.signum() > 0 }

    /** Оплата и включение тарифа [plan] с текущего момента. */
    fun activate(d: Driver, plan: Plan) {
        charge(d, plan.price, "Подписка «${plan.name}» на ${plan.days} дн.")
        d.subscription = Subscription(nextId("sub"), plan, now(), now().plus(Duration.ofDays(plan.days.toLong())))
        emit(d, "subscription.updated", id = d.subscription!!.id)
    }

    /** Всё, что наступило по времени: изменения ПРТО, истечение ПЛ, конец подписки и автопродление. */
    fun tick(d: Driver) {
        val now = now()
        d.pendingWindow?.takeIf { it.second <= now }?.let { d.window = it.first; d.pendingWindow = null }
        d.pendingAddress?.takeIf { it.second <= now }?.let { d.address = it.first; d.pendingAddress = null }
        for (w in d.waybills.filter { it.status == "formed" && it.expiresAt!! <= now }) {
            close(w, "expired", w.expiresAt!!)
            notify(d, "waybill_expired", "Путевой лист истёк", "Срок действия путевого листа №${w.seq} закончился.", w.id)
            emit(d, "waybill.updated", id = w.id, waybillId = w.id)
        }
        val sub = d.subscription
        if (sub != null && sub.endAt <= now) {
            d.subscription = null
            if (d.autoRenew) {
                d.renewPlan = sub.plan
                d.retryUntil = sub.endAt.plus(Duration.ofDays(settings.renewRetryDays.toLong()))
            }
            emit(d, "subscription.expired", id = sub.id)
        }
        val plan = d.renewPlan ?: return
        when {
            d.retryUntil?.let { now > it } != false -> { d.renewPlan = null; d.autoRenew = false }
            missing(d, plan.price) == null -> {
                d.renewPlan = null; d.renewFailure = null; d.retryUntil = null
                activate(d, plan)
                notify(d, "subscription_renewed", "Подписка продлена", "Подписка «${plan.name}» продлена на ${plan.days} дн.")
            }
            d.renewFailure == null -> {
                d.renewFailure = "insufficient-funds"
                notify(d, "subscription_renew_failed", "Подписка не продлена", "Недостаточно средств для продления подписки.")
            }
        }
    }

    fun close(w: Waybill, reason: String, at: Instant) {
        val wasFormed = w.formedAt != null
        w.status = "closed"
        w.closedAt = at
        w.closeReason = reason
        // Возврат с линии подаёт водитель — только если рейс был (ПЛ сформирован).
        w.returnPending = wasFormed
    }

    companion object {
        const val CLOSE = "\u0000close"

        fun load(file: File): StubState {
            val now = Instant.now()
            val today = LocalDate.ofInstant(now, MOSCOW)
            // "today+N" / "today-N" → дата через N дней, "now-N" → момент N часов назад: сроки документов
            // в данных остаются относительными (один документ всегда «скоро истекает»).
            fun resolve(e: JsonElement): JsonElement = when (e) {
                is JsonObject -> JsonObject(e.mapValues { resolve(it.value) })
                is JsonArray -> JsonArray(e.map(::resolve))
                is JsonPrimitive -> Regex("(today|now)([+-]\\d+)").matchEntire(e.content)?.takeIf { e.isString }?.let { m ->
                    val n = m.groupValues[2].toLong()
                    JsonPrimitive(if (m.groupValues[1] == "today") today.plusDays(n).toString() else now.plusSeconds(n * 3600).toString())
                } ?: e
            }
            return StubState(resolve(Json.parseToJsonElement(file.readText())) as JsonObject)
        }
    }
}
