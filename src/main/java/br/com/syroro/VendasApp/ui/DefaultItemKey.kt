/*
 * A function object that ignores its argument and always returns null.
 */
package br.com.syroro.VendasApp.ui

object DefaultItemKey : (Any?) -> Nothing? {

    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
