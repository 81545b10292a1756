/*
 * Car views for photo masks, each with a fixed width and height.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

enum class CarMaskView(val width: Float, val height: Float) {
    FRONT(1000f, 690f), LEFT(1000f, 400f), REAR(1000f, 690f), RIGHT(1000f, 400f), DASHBOARD(1000f, 520f)
}
