package ru.torreza.blackgroup.greeenway.ui.procedure.tech

/**
 * Screen stages; startCapture receives the current one as mutable state.
 */
internal enum class TechStage { INTRO, CAPTURE, REVIEW, MILEAGE }
