/*
 * Holds one wish-list entry; VehicleStore fills a blank ID.
 */
package it.oblania.app

data class Wish(val name: String, val link: String, val photo: String, val description: String = "", val id: String = "")
