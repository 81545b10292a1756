package ru.torreza.blackgroup.greeenway.ui.main.wallet

internal object ItemsDefaultContentType : (Any?) -> Any? {
  /**
   * Gives null for every item, so all items share one content type.
   */
  override fun invoke(item: Any?): Any? = null
}
