/*
 * Builds the subscription screen from a MeResponse. At the top it shows the current subscription
 * card with an auto-renew switch, if there is a subscription. Below that it shows exactly one of
 * four things: a "see all tariffs" button, the funds-short prompt, the legacy tier list, or the
 * term purchase section. The choice is made in that order by a `when`. Loading, purchases and
 * auto-renew changes go through SubscriptionViewModel. Its callbacks hand successful results to
 * the caller, switch to the funds-short prompt, or put a message into the single error dialog.
 */
package ru.torreza.blackgroup.greeenway.ui.main.subscription

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.time.Instant
import java.time.format.DateTimeFormatter
import ru.torreza.blackgroup.greeenway.core.documents.MOSCOW
import ru.torreza.blackgroup.greeenway.core.subscription.parseIso
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionDto
import ru.torreza.blackgroup.greeenway.ui.ApplyAutoRenewAction
import ru.torreza.blackgroup.greeenway.ui.components.AppErrorDialog
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton

/**
 * Formats a date only, for example 05.03.2025. The time zone is applied where the formatter is
 * used.
 */
private val EndFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Экран подписки (из кошелька и из отказов в выдаче ПЛ): действующая подписка с автопродлением и
 * покупка срока; при 404 на сроки — тарифы старого каталога.
 * [onApplySubscriptionPlan] — AuthViewModel.applySubscriptionPlan; [onApplyAutoRenew] — по умолчанию applyAutoRenew
 * AuthViewModel активности.
 */
@Composable
fun SubscriptionScreen(
    me: MeResponse,
    onBack: () -> Unit,
    onTopUp: () -> Unit,
    onApplySubscriptionPlan: (PurchaseSubscriptionResponse) -> Unit,
    onApplyAutoRenew: (AutoRenewDto) -> Unit = ApplyAutoRenewAction(hiltViewModel()),
    vm: SubscriptionViewModel = hiltViewModel(),
) {
    // System back does the same as the arrow button.
    BackHandler(onBack = onBack)
    val subscription = me.subscription
    // С действующей подпиской каталог открывается кнопкой «Посмотреть все тарифы».
    var showCatalog by rememberSaveable { mutableStateOf(subscription == null) }
    // Plain `remember`, not saveable. After the activity is recreated, the funds-short prompt is
    // gone and the catalog is shown instead, while `showCatalog` itself survives.
    var fundsShort by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on `showCatalog`. It loads the purchase options on first composition when there is no
    // subscription, and again each time the catalog is reopened. It does nothing when the catalog
    // closes.
    LaunchedEffect(showCatalog) { if (showCatalog) vm.loadOptions() }

    // After a successful purchase, the caller applies the response. The catalog then collapses
    // back to the button and the funds-short prompt is cleared.
    val onSuccess: (PurchaseSubscriptionResponse) -> Unit = {
        onApplySubscriptionPlan(it)
        showCatalog = false
        fundsShort = false
    }
    // Every failure callback writes into this one field, so the dialog shows only the most recent
    // message.
    val onMessage: (String) -> Unit = { message = it }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = SubscriptionScreenComposables.backIcon)
            Text("Подписка", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        subscription?.let {
            // The switch sends its new value to setAutoRenew. A result is applied through
            // onApplyAutoRenew and an error goes to the dialog. While `togglingAutoRenew` is true,
            // the switch is disabled.
            CurrentSubscription(it, me.autoRenew, vm.togglingAutoRenew) { on -> vm.setAutoRenew(on, onApplyAutoRenew, onMessage) }
            Spacer(Modifier.height(16.dp))
        }
        when {
            // The branches are checked in order. This means the funds-short prompt can only appear
            // while the catalog is open.
            !showCatalog -> OutlinedButton(
                onClick = { showCatalog = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                content = SubscriptionScreenComposables.seeAllTariffsButtonContent,
            )
            // "Later" leaves the screen through onBack, the same way the back action does.
            fundsShort -> FundsShort(onTopUp = onTopUp, onLater = onBack)
            // This is the legacy catalog. While `tiers` is null, LoadState shows a spinner, or
            // `loadError` with a retry button that calls vm.load(), not loadOptions().
            vm.legacyCatalog -> vm.tiers?.let { tiers ->
                tiers.forEach { tier ->
                    TierCard(tier.name, tier.days, tier.medTotal, tier.techTotal, tier.price, vm.purchasingTierId == tier.id) {
                        // The second callback switches to the funds-short prompt, and the three
                        // message callbacks all feed the dialog. Only the card whose id matches
                        // `purchasingTierId` shows loading, whereas the term section treats any
                        // non-null id as a purchase in progress.
                        vm.purchase(tier.id, onSuccess, { fundsShort = true }, onMessage, onMessage, onMessage)
                    }
                    Spacer(Modifier.height(10.dp))
                }
            } ?: LoadState(vm.loadError, SubscriptionScreenComposables.secondRetryButtonContent) { vm.load() }
            else -> vm.options?.let { options ->
                TermsPurchaseSection(
                    options = options,
                    purchasing = vm.purchasingTierId != null,
                    onBuy = { term ->
                        vm.purchaseTerm(term.days, onSuccess, { fundsShort = true }, onMessage, onMessage, onMessage)
                    },
                    onTopUp = onTopUp,
                    onLater = onBack,
                )
            } ?: LoadState(vm.optionsError, SubscriptionScreenComposables.retryButtonContent) { vm.loadOptions() }
        }
        // Leaves space after the last card so it is not flush with the bottom when scrolled to the
        // end.
        Spacer(Modifier.height(24.dp))
    }

    // The dialog is drawn outside the Column. Dismissing it clears `message`.
    message?.let { AppErrorDialog(title = "Подписка", message = it, onDismiss = { message = null }) }
}

/**
 * The card shows the tier name, and the end date when `endAt` parses. The auto-renew row appears
 * when renewal is offered or is already on, so a user can still switch it off when it is no longer
 * offered.
 */
@Composable
private fun CurrentSubscription(sub: SubscriptionDto, autoRenew: AutoRenewDto?, toggling: Boolean, onToggle: (Boolean) -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(18.dp)) {
            Text("Тариф «${sub.name}»", color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // When parseIso returns null, the date line is left out. The date is shown in the
            // MOSCOW zone.
            sub.endAt.parseIso()?.let { ms ->
                Text(
                    "Действует до ${EndFormatter.format(Instant.ofEpochMilli(ms).atZone(MOSCOW))}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }
            if (sub.autoRenewAvailable || autoRenew?.enabled == true) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Автопродление", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                    // The checked state comes only from the `autoRenew` parameter, so the switch
                    // moves only once the caller passes updated data. A null `autoRenew` shows as
                    // off.
                    Switch(checked = autoRenew?.enabled == true, onCheckedChange = onToggle, enabled = !toggling)
                }
            }
        }
    }
}

/** Тариф старого каталога: срок, осмотры в пакете и кнопка оплаты. */
@Composable
private fun TierCard(name: String, days: Int?, med: Int, tech: Int, price: String?, purchasing: Boolean, onBuy: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Days are left out when null, and the three parts are joined with " · ". For example,
            // days = 30, med = 10 and tech = 5 give the day text, then "10 " plus the medical
            // label, then "5 " plus the technical label.
            Text(
                listOfNotNull(days?.let(::pluralDays), "$med ${packageLabel(med, tech = false)}", "$tech ${packageLabel(tech, tech = true)}")
                    .joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            // Falls back to the raw price text when money() returns null, and to an empty string
            // when `price` itself is null.
            PrimaryButton("Оформить за ${money(price) ?: price.orEmpty()}", onClick = onBuy, loading = purchasing)
        }
    }
}

/** Ответ «не хватает средств» (409): пополнить или вернуться позже. */
@Composable
private fun FundsShort(onTopUp: () -> Unit, onLater: () -> Unit) {
    // Emits its items straight into the caller's Column, so the caller's scrolling and padding
    // apply.
    Text(
        "Недостаточно средств на балансе. Пополните его, чтобы оформить подписку.",
        color = MaterialTheme.colorScheme.error,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(12.dp))
    PrimaryButton("Пополнить баланс", onClick = onTopUp)
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = onLater,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        content = SubscriptionTermsComposables.returnLaterButtonContent,
    )
}

/** Загрузка (индикатор) или её ошибка с кнопкой «Повторить». */
@Composable
private fun LoadState(error: String?, retryContent: @Composable RowScope.() -> Unit, onRetry: () -> Unit) {
    // A null error is treated as "still loading". There is no empty state: the spinner stays until
    // data or an error arrives.
    if (error == null) {
        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // The error text is shown as given, with a retry button below it.
    Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)
    Spacer(Modifier.height(12.dp))
    OutlinedButton(onClick = onRetry, content = retryContent)
}
