/*
 * Bundles the inputs a document-notice refresh needs. Calling run() asks the document notice view
 * model to refresh for this user and toggle, and it hands the view model a callback that turns a
 * reported banner into a local notification banner.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.ui.main.documents.DocumentBanner
import ru.torreza.blackgroup.greeenway.ui.main.documents.DocumentNoticeViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.documentBannerType

internal class DocumentNoticeRefresh(
    private val documentNoticeVm: DocumentNoticeViewModel,
    private val me: MeResponse,
    private val documentsNoticeOn: Boolean,
    private val notificationsVm: NotificationsViewModel,
) {
    /**
     * The callback maps the banner's section through documentBannerType and passes the banner
     * message's title and body unchanged to emitLocalBanner.
     */
    fun run() = documentNoticeVm.refresh(me, documentsNoticeOn) { banner: DocumentBanner ->
        notificationsVm.emitLocalBanner(
            documentBannerType(banner.section), banner.message.title, banner.message.body,
        )
    }
}
