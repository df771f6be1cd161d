/*
 * Immutable stop record; only id and name lack defaults.
 */
package it.oblania.app

data class CamperStop(
    val id: Long,
    val name: String,
    val note: String = "",
    val sourceUrl: String = "",
    val distanceKm: Int = 0,
    val visited: Boolean = false,
)
