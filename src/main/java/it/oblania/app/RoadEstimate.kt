/*
 * Totals its legs on every read; empty legs give 0.0 km and 0 minutes.
 */
package it.oblania.app

data class RoadEstimate(val legs: List<RoadLeg>) {
    val km: Double get() = legs.sumOf { it.meters } / 1000
    /**
     * Truncates the summed seconds: legs of 50 s and 69 s give 119 s, which gives 1 minute.
     */
    val minutes: Int get() = (legs.sumOf { it.seconds } / 60).toInt()
}
