/*
 * Same index-to-item adapter as for content types, but for keys, whose function must return a
 * non-null value.
 */
package ru.torreza.blackgroup.greeenway.ui.main.wallet

internal class ItemsKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    val item = items[index]
    return key(item)
  }
}
