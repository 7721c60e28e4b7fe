/*
 * Forwards an obtained latitude and longitude unchanged to autoFillRegionIfEmpty.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context

/**
 * 根据取得的定位自动填充地区（若为空）。
 */
private suspend fun fillRegionFromLocation(
    context: Context,
    lat: Double,
    lng: Double
) {
    autoFillRegionIfEmpty(context, lat, lng)
}
