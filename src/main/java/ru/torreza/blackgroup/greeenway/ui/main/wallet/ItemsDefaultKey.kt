package ru.torreza.blackgroup.greeenway.ui.main.wallet

internal object ItemsDefaultKey : (Any?) -> Any? {
  /**
   * Gives null for every item, so list positions act as keys.
   */
  override fun invoke(item: Any?): Any? = null
}
