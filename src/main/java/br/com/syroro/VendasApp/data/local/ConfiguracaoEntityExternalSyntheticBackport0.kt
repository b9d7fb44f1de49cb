/*
 * An empty class with no members, state or behavior of its own.
 */
package br.com.syroro.VendasApp.data.local

class ConfiguracaoEntityExternalSyntheticBackport0 { }
