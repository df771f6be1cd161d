/*
 * The photos of the selected trip (TRAVEL, "Foto Vacanza"): picked or taken photos are published to
 * the trip's album on the phone and added to the trip's photos.
 */
package it.oblania.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun LazyListScope.tripPhotos(context: Context, trip: Trip, update: (Trip) -> Boolean) {
    item {
        var feedback by remember(trip.id) { mutableStateOf("") }
        val actions = rememberPhotoActions({ PhotoAlbums.tripAlbum(context, trip) }, { target, photo, _, album ->
            feedback = ""
            // Read again: several photos of one pick arrive before the screen shows the first.
            AppStorage.loadTrips(context).trips.firstOrNull { it.id.toString() == target }
                ?.let { update(it.copy(photos = it.photos + photo, photoAlbum = album)) } == true
        }) { feedback = it }
        Box(Modifier.fillParentMaxHeight().padding(horizontal = 16.dp)) { VacationPhotos(trip, actions, feedback) }
    }
}
