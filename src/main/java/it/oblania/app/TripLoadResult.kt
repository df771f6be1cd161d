/*
 * Pairs the loaded trips with a warning that is null by default.
 */
package it.oblania.app

data class TripLoadResult(
    val trips: List<Trip>,
    val warning: String? = null,
)
