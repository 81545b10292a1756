/*
 * Holds one photo's kind, texts and the car mask view it uses.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

data class TechPhoto(val kind: String, val label: String, val title: String, val hint: String, val mask: CarMaskView)
