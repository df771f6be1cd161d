/*
 * Carries a place's name, URL and provider string as an immutable value.
 */
package it.oblania.app

data class ImportedPlace(
    val name: String,
    val url: String,
    val provider: String,
)
