/*
 * Builds CardapioPosViewModel with the given PosRepository regardless of modelClass, and casts the
 * result unchecked.
 */
package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import br.com.syroro.VendasApp.data.repository.PosRepository

class CardapioPosViewModelFactory(
    private val repository: PosRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return CardapioPosViewModel(repository) as T
    }
}
