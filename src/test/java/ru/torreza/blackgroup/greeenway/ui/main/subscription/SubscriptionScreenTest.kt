/*
 * Drives the subscription screen inside MainActivity. Each test first seeds the StubServerRule
 * driver through stub.edit (credit, an active term, cleared flags), then signs in with a stored
 * session and reaches the screen from the wallet tab through the wallet row named by open's
 * argument. Checks read three places that must agree: the rendered text, with money written as rub
 * formats it; the driver's state on the server; and the app's own /me through the me getter. open
 * must run before me is read, since only open sets scenario.
 */
package ru.torreza.blackgroup.greeenway.ui.main.subscription

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.MainActivity
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.authState
import ru.torreza.blackgroup.greeenway.testing.grantAppPermissions
import ru.torreza.blackgroup.greeenway.testing.storeSession
import ru.torreza.blackgroup.greeenway.testing.tap
import ru.torreza.blackgroup.greeenway.testing.waitForText

/** The subscription screen as a signed-in driver opens it from the wallet (MainActivity against the stand-in server). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w392dp-h850dp-xxhdpi")
class SubscriptionScreenTest {
    /**
     * Order 0 makes this the outer rule, so the server is running before the compose rule starts
     * and is still running after it ends.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * lateinit: reading me before open has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The app's /me (AuthViewModel's). */
    private val me: MeResponse?
        get() {
            var m: MeResponse? = null
            // onActivity returns only after the block has run, so m already holds the activity's
            // current /me. It is still null if /me has not loaded yet.
            scenario.onActivity { m = it.authState.me }
            return m
        }

    private fun open(wallet: String, phone: String = StubServerRule.PHONE, pin: String = StubServerRule.PIN) {
        // Clearing the driver's service messages keeps a service-message notice from covering the
        // main screen before the wallet tab is tapped.
        stub.edit { stub.driver(phone).serviceMessages.clear() }
        grantAppPermissions()
        // The session is stored before launch, so the app starts signed in and skips the PIN
        // entry.
        storeSession(phone, pin)
        scenario = stub.launchApp()
        // The wallet icon appearing means the signed-in main screen is up and can take the click.
        await(hasContentDescription("Кошелёк"))
        compose.onNodeWithContentDescription("Кошелёк").performClick()
        compose.waitForText(wallet)
        compose.tap(wallet)
    }

    /**
     * fetchSemanticsNodes only tests that a match exists; it does not require exactly one.
     * waitUntil fails the test after 15 000 ms.
     */
    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** An amount as formatMoney writes it: «4\u00A0050\u00A0₽». */
    private fun rub(amount: String) = amount.replace(' ', '\u00A0') + "\u00A0₽"

    @Test
    fun termsShowTheirPricesAndAnEmptyWalletShowsTheShortfall() {
        open("Подписка не оформлена")
        compose.waitForText("Тариф «Стандарт»")
        // The last term the server lists is preselected: 7 days, no discount.
        compose.onNodeWithText("${rub("60")} в день · 7 дней").assertExists()
        // The wallet is empty, so the whole 7 × 60 = 420 is missing.
        compose.onNodeWithText("Не хватает ${rub("420")} на балансе").assertExists()
        compose.onNodeWithText("Скидка", substring = true).assertDoesNotExist()

        compose.tap("90")
        // 90 × 45 = 4 050. The wallet is empty, so that is also the top-up amount, and the 450
        // discount is 4 500 − 4 050.
        compose.waitForText("${rub("45")} в день · 90 дней")
        compose.onNodeWithText("Скидка ${rub("450")}").assertExists()
        compose.onNodeWithText(rub("4 500")).assertExists()
        compose.onNodeWithText("Разовой оплатой: 90 × ${rub("150")} = ${rub("13 500")}").assertExists()
        compose.onNodeWithText("Пополнить на ${rub("4 050")}").assertExists()
        // While money is short, only the top-up is offered, never a buy button.
        compose.onNodeWithText("Оформить за", substring = true).assertDoesNotExist()
        compose.tap("Позже")
        compose.waitForText("Подписка не оформлена")
        // Leaving with «Позже» must not create a subscription on the server.
        assertNull(stub.edit { stub.driver().subscription })
    }

    @Test
    fun withABalanceBuyingSubscribesAndTheSamePlanAgainIsAConflictNotAShortfall() {
        stub.edit { credit(stub.driver(), BigDecimal("10000")) }
        open("Подписка не оформлена")
        compose.waitForText("Оформить за ${rub("420")}")
        compose.tap("Оформить за ${rub("420")}")
        compose.waitForText("Тариф «Подписка на 7 дн.»")
        // The wallet under the screen names the plan too: the date is the one on the screen's own card.
        compose.onNode(hasText("Действует до", substring = true) and hasAnySibling(hasText("Тариф «Подписка на 7 дн.»"))).assertExists()
        // The purchase only counts as applied once the app's own /me reports the 7-day term, not
        // just the screen.
        compose.waitUntil(15_000) { me?.subscription?.termDays == 7 }
        // 10 000 − 420 = 9 580. The scale matters here: BigDecimal.equals tells 9580 and 9580.00
        // apart.
        assertEquals(BigDecimal("9580.00"), stub.edit { stub.driver().balance })

        compose.tap("Посмотреть все тарифы")
        compose.waitForText("Оформить за ${rub("420")}")
        compose.tap("Оформить за ${rub("420")}")
        // Buying the plan that is already active is refused as a conflict. The unchanged balance
        // below shows nothing was charged a second time.
        compose.waitForText("Эта подписка уже оплачена.")
        compose.onNodeWithText("Недостаточно средств", substring = true).assertDoesNotExist()
        assertEquals(BigDecimal("9580.00"), stub.edit { stub.driver().balance })
    }

    @Test
    fun autoRenewTogglesAndPersists() {
        // A 1 500 credit plus an active 30-day term makes the wallet row name that plan, and the
        // screen then shows the auto-renew switch.
        stub.edit { credit(stub.driver(), BigDecimal("1500")); activate(stub.driver(), terms.first { it.days == 30 }) }
        open("Подписка «Подписка на 30 дн.»")
        compose.waitForText("Автопродление")
        // onNode fails if more than one toggleable matches, so this relies on the switch being the
        // only one. Scrolling first brings it into view before the click.
        compose.onNode(isToggleable()).assertIsOff().performScrollTo().performClick()
        await(isToggleable() and isOn())
        // After each flip, the server flag and the app's /me must both agree with the switch.
        assertTrue(stub.edit { stub.driver().autoRenew })
        assertEquals(true, me!!.autoRenew?.enabled)

        compose.onNode(isToggleable()).performClick()
        await(isToggleable() and isOff())
        assertFalse(stub.edit { stub.driver().autoRenew })
        assertEquals(false, me!!.autoRenew?.enabled)
    }

    @Test
    fun optionsAnswering404ShowTheLegacyTiersAndTheirPurchaseRefusesAnEmptyWallet() {
        // The bus driver's policy and PIN-change steps are turned off, so sign-in lands straight
        // on the main screen.
        stub.edit { stub.driver(StubServerRule.BUS_PHONE).apply { mustAcceptPolicy = false; mustChangePin = false } }
        open("Подписка не оформлена", StubServerRule.BUS_PHONE, StubServerRule.BUS_PIN)
        compose.waitForText("Неделя")
        compose.onNodeWithText("Месяц").assertExists()
        compose.onNodeWithText("30 дней · 60 медосмотров в пакете · 30 техосмотров в пакете").assertExists()
        // Nothing was credited to this driver, so buying the 450 tier must stop at insufficient
        // funds and create no subscription.
        compose.tap("Оформить за ${rub("450")}")
        compose.waitForText("Недостаточно средств на балансе")
        compose.tap("Вернуться позже")
        compose.waitForText("Подписка не оформлена")
        assertNull(stub.edit { stub.driver(StubServerRule.BUS_PHONE).subscription })
    }
}
