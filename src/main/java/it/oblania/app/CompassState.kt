/*
 * Pairs an optional heading reading with a text message for display.
 */
package it.oblania.app

data class CompassState(
    val reading: HeadingReading?,
    val message: String
)
