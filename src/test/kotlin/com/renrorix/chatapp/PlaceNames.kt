package com.renrorix.chatapp

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's geocoder under test: names [here] for any place (Robolectric's answers per instance, and the app makes its own). */
@Implements(Geocoder::class)
class PlaceNames {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = here.take(maxResults)

    companion object {
        var here: List<Address> = emptyList()
    }
}
