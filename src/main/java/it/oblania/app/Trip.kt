/*
 * Holds one trip as an immutable value: stops, shopping items, costs, dates and photos, all
 * defaulting to empty except the start location.
 */
package it.oblania.app

data class Trip(
    val id: Long,
    val name: String,
    val startLocation: String = "Casa",
    val stops: List<CamperStop> = emptyList(),
    val shoppingItems: List<ShoppingItem> = emptyList(),
    val costs: TripCosts = TripCosts(),
    val startDate: String = "",
    val endDate: String = "",
    val archived: Boolean = false,
    val photos: List<String> = emptyList(),
    val photoAlbum: String = "",
)
