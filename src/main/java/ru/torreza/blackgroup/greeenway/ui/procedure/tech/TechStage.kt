package ru.torreza.blackgroup.greeenway.ui.procedure.tech

/**
 * Screen stages of the photo control, in the order the driver goes through them.
 */
internal enum class TechStage { INTRO, CAPTURE, REVIEW, MILEAGE }
