/*
 * Maps an index to the content type of the item at that index.
 */
package br.com.syroro.VendasApp.ui

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
