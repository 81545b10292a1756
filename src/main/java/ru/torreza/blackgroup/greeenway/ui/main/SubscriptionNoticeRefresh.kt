/*
 * run() passes only the subscription and autoRenew fields of the stored MeResponse to the
 * subscription notice view model's refresh.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.ui.main.subscription.SubscriptionNoticeViewModel

internal class SubscriptionNoticeRefresh(
    private val subscriptionNoticeVm: SubscriptionNoticeViewModel,
    private val me: MeResponse,
) { fun run() = subscriptionNoticeVm.refresh(me.subscription, me.autoRenew) }
