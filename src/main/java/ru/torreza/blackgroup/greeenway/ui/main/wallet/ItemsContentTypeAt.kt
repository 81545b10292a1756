/*
 * Turns a per-item content-type function into an index lookup over a fixed list; an out-of-range
 * index throws from the list access.
 */
package ru.torreza.blackgroup.greeenway.ui.main.wallet

internal class ItemsContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType(item)
  }
}
