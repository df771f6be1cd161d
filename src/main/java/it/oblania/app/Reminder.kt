/*
 * Immutable value pairing a key with a title and body text.
 */
package it.oblania.app

data class Reminder(val key: String, val title: String, val body: String)
