/*
 * Heading in degrees with its source and a low-accuracy flag.
 */
package it.oblania.app

data class HeadingReading(
    val degrees: Float,
    val source: HeadingSource,
    val lowAccuracy: Boolean = false
)
