package ru.torreza.blackgroup.greeenway.ui.main.subscription

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.data.DataGraph
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.ui.theme.GreeenWayTheme

/**
 * SubscriptionScreen signed in against the stand-in server, its view model over the data layer as the app wires it.
 * The host's AuthViewModel.applySubscriptionPlan/applyAutoRenew are stood for by a fresh /me.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SubscriptionScreenTest {
    @get:Rule
    val stub = StubServerRule()

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var graph: DataGraph
    private val me = mutableStateOf<MeResponse?>(null)
    private var backs = 0
    private var topUps = 0

    private fun open(phone: String = StubServerRule.PHONE, pin: String = StubServerRule.PIN) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        graph = DataGraph(app)
        me.value = runBlocking { graph.repository.login(phone, pin); graph.repository.fetchMe() }
        val vm = SubscriptionViewModel(graph.repository)
        val reload: (Any) -> Unit = { me.value = runBlocking { graph.repository.fetchMe() } }
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                GreeenWayTheme(lightTheme = true) {
                    SubscriptionScreen(me.value!!, { backs++ }, { topUps++ }, reload, reload, vm)
                }
            }
        }
    }

    private fun await(text: String) = await(hasText(text, substring = true))

    private fun await(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** An amount as formatMoney writes it: «4\u00A0050\u00A0₽». */
    private fun rub(amount: String) = amount.replace(' ', '\u00A0') + "\u00A0₽"

    @Test
    fun termsShowTheirPricesAndAnEmptyWalletShowsTheShortfall() {
        open()
        await("Тариф «Стандарт»")
        // The last term the server lists is preselected: 7 days, no discount.
        rule.onNodeWithText("${rub("60")} в день · 7 дней").assertExists()
        rule.onNodeWithText("Не хватает ${rub("420")} на балансе").assertExists()
        rule.onNodeWithText("Скидка", substring = true).assertDoesNotExist()

        rule.onNodeWithText("90").performScrollTo().performClick()
        await("${rub("45")} в день · 90 дней")
        rule.onNodeWithText("Скидка ${rub("450")}").assertExists()
        rule.onNodeWithText(rub("4 500")).assertExists()
        rule.onNodeWithText("Разовой оплатой: 90 × ${rub("150")} = ${rub("13 500")}").assertExists()
        rule.onNodeWithText("Пополнить на ${rub("4 050")}").performScrollTo().performClick()
        assertEquals(1, topUps)
        rule.onNodeWithText("Оформить за", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Позже").performScrollTo().performClick()
        assertEquals(1, backs)
        assertNull(stub.edit { stub.driver().subscription })
    }

    @Test
    fun withABalanceBuyingSubscribesAndTheSamePlanAgainIsAConflictNotAShortfall() {
        stub.edit { credit(stub.driver(), BigDecimal("10000")) }
        open()
        await("Оформить за ${rub("420")}")
        rule.onNodeWithText("Оформить за ${rub("420")}").performScrollTo().performClick()
        await("Тариф «Подписка на 7 дн.»")
        rule.onNodeWithText("Действует до", substring = true).assertExists()
        assertEquals(7, me.value!!.subscription!!.termDays)
        assertEquals(BigDecimal("9580.00"), stub.edit { stub.driver().balance })

        rule.onNodeWithText("Посмотреть все тарифы").performScrollTo().performClick()
        await("Оформить за ${rub("420")}")
        rule.onNodeWithText("Оформить за ${rub("420")}").performScrollTo().performClick()
        await("Эта подписка уже оплачена.")
        rule.onNodeWithText("Недостаточно средств", substring = true).assertDoesNotExist()
        assertEquals(BigDecimal("9580.00"), stub.edit { stub.driver().balance })
    }

    @Test
    fun autoRenewTogglesAndPersists() {
        stub.edit { credit(stub.driver(), BigDecimal("1500")); activate(stub.driver(), terms.first { it.days == 30 }) }
        open()
        await("Автопродление")
        rule.onNode(isToggleable()).assertIsOff().performScrollTo().performClick()
        await(isToggleable() and isOn())
        assertEquals(true, me.value!!.autoRenew?.enabled)
        assertTrue(stub.edit { stub.driver().autoRenew })

        rule.onNode(isToggleable()).performScrollTo().performClick()
        await(isToggleable() and isOff())
        assertEquals(false, me.value!!.autoRenew?.enabled)
        assertFalse(stub.edit { stub.driver().autoRenew })
    }

    @Test
    fun optionsAnswering404ShowTheLegacyTiersAndTheirPurchaseRefusesAnEmptyWallet() {
        open(StubServerRule.BUS_PHONE, StubServerRule.BUS_PIN)
        await("Неделя")
        rule.onNodeWithText("Месяц").assertExists()
        rule.onNodeWithText("30 дней · 60 медосмотров в пакете · 30 техосмотров в пакете").assertExists()
        rule.onNodeWithText("Оформить за ${rub("450")}").performScrollTo().performClick()
        await("Недостаточно средств на балансе")
        rule.onNodeWithText("Вернуться позже").performScrollTo().performClick()
        assertEquals(1, backs)
        assertNull(stub.edit { stub.driver(StubServerRule.BUS_PHONE).subscription })
    }
}
