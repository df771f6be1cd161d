/*
 * Names the two sources a heading reading can come from.
 */
package it.oblania.app

enum class HeadingSource { MAGNETIC, GPS }
