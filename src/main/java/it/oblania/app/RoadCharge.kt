/*
 * Ties an id and a charge kind to a place and amount.
 */
package it.oblania.app

data class RoadCharge(val id: Long, val kind: RoadChargeKind, val place: String, val amount: Double)
