/*
 * Shopping list entry with an id, a name and an unchecked default.
 */
package it.oblania.app

data class ShoppingItem(val id: Long, val name: String, val checked: Boolean = false)
