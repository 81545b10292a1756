package ru.torreza.blackgroup.greeenway.ui.main.waybill

/**
 * Which health attempt is being started.
 */
enum class AttemptKind { MED, TECH }
