/*
 * Content-type function that ignores its item and always returns null.
 */
package br.com.syroro.VendasApp.ui

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
