package ru.torreza.blackgroup.greeenway.core.geo

/**
 * Событие, к которому привязывается геометка.
 *
 * [code] — строковый идентификатор события.
 */
enum class GeoEvent(val code: String) {
    /**
     * The code strings, not the entry names, are the event identifiers, so changing a code changes
     * the identifier itself.
     */
    APP_OPEN("app-open"),
    WAYBILL_START("waybill-start"),
    PHOTO_CONTROL("photo-control"),
    EPL_VIEW("epl-view"),
    WAYBILL_CLOSE("waybill-close"),
}
