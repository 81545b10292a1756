/*
 * Gives each document kind a full title, used in message bodies, and a short name, used in message
 * headings. profileSection maps the driver licence to "driver" and every other kind to "vehicle".
 */
package ru.torreza.blackgroup.greeenway.core.documents

enum class DocumentKind(val title: String, val short: String) {
    OSAGO("Полис ОСАГО", "ОСАГО"),
    OSGOP("Полис ОСГОП", "ОСГОП"),
    DIAGNOSTIC_CARD("Диагностическая карта", "Диагностическая карта"),
    FGIS_PERMIT("Разрешение ФГИС Такси", "Разрешение ФГИС Такси"),
    DRIVER_LICENSE("Водительское удостоверение", "Водительское удостоверение"),
    ;

    val profileSection: String get() = if (this == DRIVER_LICENSE) "driver" else "vehicle"
}
