/*
 * Stand-in for the phone's geocoder under Robolectric: looks a name up in a small gazetteer (place,
 * region, country, coordinates) for the blocking form that the app calls. Registered as a shadow in
 * robolectric.properties.
 */
package it.oblania.stubs

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class GeocoderStub {
    private class Place(val name: String, val region: String, val country: String, val latitude: Double, val longitude: Double)

    companion object {
        private val places = listOf(
            Place("Milano", "Lombardia", "IT", 45.4642, 9.1900),
            Place("Firenze", "Toscana", "IT", 43.7696, 11.2558),
            Place("Roma", "Lazio", "IT", 41.9028, 12.4964),
            Place("Lugano", "Ticino", "CH", 46.0037, 8.9511),
            Place("Lausanne", "Vaud", "CH", 46.5197, 6.6323),
            Place("Namur", "Wallonie", "BE", 50.4674, 4.8718),
            Place("München", "Bayern", "DE", 48.1351, 11.5820),
            Place("Lyon", "Auvergne-Rhône-Alpes", "FR", 45.7640, 4.8357),
        )

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }

    /** The places whose name the text holds, at most max. */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
        places.filter { name.contains(it.name, ignoreCase = true) }.take(max).map { place ->
            Address(Locale.getDefault()).apply {
                featureName = place.name
                locality = place.name
                adminArea = place.region
                countryCode = place.country
                latitude = place.latitude
                longitude = place.longitude
            }
        }
}
