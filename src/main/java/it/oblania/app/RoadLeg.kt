/*
 * One leg's distance in meters and time in seconds, both summed by RoadEstimate.
 */
package it.oblania.app

data class RoadLeg(val meters: Double, val seconds: Double)
