/*
 * Maps a list index to the content type of that item.
 */
package br.com.syroro.VendasApp.ui

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
