/*
 * Travel duration held as separate hour and minute counts.
 */
package it.oblania.app

data class TravelTime(val hours: Long, val minutes: Long)
