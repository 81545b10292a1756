/*
 * Checks that ErrorParser.parse turns a Retrofit error Response into an error object whose fields
 * mirror the keys of the JSON body. When the body carries no usable message, the object falls back
 * to a built-in text. Every case goes through the parse helper, so the parser sees only an HTTP
 * code and a body typed as application/json. The cases cover a body with every known key, the
 * other shapes of "missing" and "price", a body that is not JSON, and the status that disables the
 * API.
 */
package ru.torreza.blackgroup.greeenway.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import ru.torreza.blackgroup.greeenway.data.remote.ErrorParser

class ErrorParserTest {
    /**
     * Wraps the text in Response.error with a JSON media type. The Unit type argument does not
     * matter, because only the error body is read.
     */
    private fun parse(code: Int, body: String) =
        ErrorParser.parse(Response.error<Unit>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun everyKeyOfTheBodyReachesItsField() {
        // Each known key appears once, plus an "unknown" key that the parser must skip without
        // failing.
        val e = parse(
            403,
            """{"status":"one-time-insufficient-funds","message":["Недостаточно средств.","Пополните баланс."],
               "until":"2026-01-01T00:00:00Z","retryAfter":90,"description":"Разовый путевой лист",
               "resetAt":"2026-01-02T00:00:00Z","price":"100.00","shortBy":"40.00","field":"transportKind",
               "target":"vehicle","missing":"60.00","current":12500,"activeUntil":"2026-02-01T00:00:00Z",
               "oneTime":{"price":"250.00"},"pendingReturn":{"waybillId":"wb-1","seqNumber":3},
               "allowedAt":"2026-01-03T00:00:00Z","minHours":3,"maxHours":8,"unknown":true}""",
        )
        assertEquals(403, e.code)
        assertEquals("one-time-insufficient-funds", e.status)
        // The two entries of the message array are joined with a newline, in array order.
        assertEquals("Недостаточно средств.\nПополните баланс.", e.userMessage)
        assertEquals(e.userMessage, e.message)
        // The flag is false because the server supplied the text.
        assertFalse(e.isDefaultMessage)
        assertEquals("2026-01-01T00:00:00Z", e.until)
        assertEquals(90, e.retryAfter)
        assertEquals("Разовый путевой лист", e.description)
        assertEquals("2026-01-02T00:00:00Z", e.resetAt)
        assertEquals("100.00", e.price)
        assertEquals("40.00", e.shortBy)
        assertEquals("transportKind", e.field)
        assertEquals("vehicle", e.target)
        // A string "missing" is read as an amount. missingKeys then stays an empty list rather
        // than null.
        assertEquals("60.00", e.missingAmount)
        assertEquals(emptyList<String>(), e.missingKeys)
        // The numeric current value 12500 comes out as the string "12500".
        assertEquals("12500", e.current)
        assertEquals("2026-02-01T00:00:00Z", e.activeUntil)
        // oneTimePrice is taken from the nested oneTime.price ("250.00"), not from the top-level
        // price ("100.00").
        assertEquals("250.00", e.oneTimePrice)
        assertEquals("wb-1", e.pendingReturn?.waybillId)
        assertEquals(3, e.pendingReturn?.seqNumber)
        assertEquals("2026-01-03T00:00:00Z", e.allowedAt)
        assertEquals(3, e.minHours)
        assertEquals(8, e.maxHours)
    }

    @Test
    fun aMissingListAndTheTopLevelPrice() {
        // Here "missing" is an array, so it fills missingKeys. With no oneTime object, the
        // top-level price becomes oneTimePrice.
        val e = parse(422, """{"status":"waybill-profile-incomplete","missing":["osagoExpiryDate"],"price":"99.00"}""")
        assertEquals(listOf("osagoExpiryDate"), e.missingKeys)
        assertEquals(null, e.missingAmount)
        assertEquals("99.00", e.oneTimePrice)
        // The body has no message key, so the 422 fallback text is used and flagged as the
        // default.
        assertEquals("Данные не прошли проверку.", e.userMessage)
        assertTrue(e.isDefaultMessage)
    }

    @Test
    fun anUnreadableBodyGivesTheDefaultTextAndApiDisabledWinsOverTheCode() {
        // An HTML body cannot be parsed, but the HTTP code is still kept, the 503 text is used and
        // status stays null.
        val plain = parse(503, "<html>busy</html>")
        assertEquals(503, plain.code)
        assertEquals("Сервис временно недоступен. Попробуйте позже.", plain.userMessage)
        assertTrue(plain.isDefaultMessage)
        assertEquals(null, plain.status)

        // This status selects its own text and sets isApiDisabled even though the code is 500.
        val disabled = parse(500, """{"status":"mobile-api-disabled"}""")
        assertTrue(disabled.isApiDisabled)
        assertEquals("Сервис временно отключён администратором. Попробуйте позже.", disabled.userMessage)
    }
}
