package com.renrorix.chatapp.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Fills in the region from the cached coordinates when it is still empty. */
internal class AutoFillRegionTask(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Read when the task runs, not at construction, so it uses whatever NearbyCache holds
        // then.
        val lat = NearbyCache.lat
        val lng = NearbyCache.lng
        autoFillRegionIfEmpty(context, lat, lng)
    }
}
