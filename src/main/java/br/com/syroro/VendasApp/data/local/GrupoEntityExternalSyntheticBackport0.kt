/*
 * Declares an empty public class that has no fields, methods or behavior.
 */
package br.com.syroro.VendasApp.data.local

public class `GrupoEntity$$ExternalSyntheticBackport0` {}
