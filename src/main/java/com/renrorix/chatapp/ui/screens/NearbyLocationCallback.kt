/*
 * Adapts the nearby screen's state holders into a plain coordinate callback, so code that only
 * hands over a latitude and longitude can still drive onLocationObtained with that state.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/** Receives a latitude/longitude pair and forwards it, together with the screen state, to [onLocationObtained]. */
class NearbyLocationCallback(
    val scope: CoroutineScope,
    val loading: MutableState<Boolean>,
    val lat: MutableState<Double>,
    val lng: MutableState<Double>,
    val selectedGender: MutableState<String>,
    val minAge: MutableState<String>,
    val maxAge: MutableState<String>,
    val nearbyUsers: MutableState<List<NearbyUserDTO>>,
    val friendIds: MutableSet<String>,
    val sentRequestIds: MutableSet<String>
) : (Double, Double) -> Unit {

    /**
     * Each call passes the same state objects captured at construction, so anything
     * onLocationObtained writes into them is seen by every other holder; the coordinates go last,
     * matching its parameter order.
     */
    override fun invoke(latitude: Double, longitude: Double) {
        return onLocationObtained(
            scope, loading, lat, lng, selectedGender, minAge, maxAge, nearbyUsers,
            friendIds, sentRequestIds, latitude, longitude
        )
    }
}
