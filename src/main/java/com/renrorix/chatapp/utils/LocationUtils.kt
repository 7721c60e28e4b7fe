/*
 * Gives a latitude and longitude without waiting for a fresh fix. fetchLocation scans each enabled
 * provider's last known location on the IO dispatcher, keeps the one with the largest time and
 * otherwise returns fixed coordinates. isFallbackLocation tells those coordinates apart by exact
 * comparison. getAddressFromLocation turns a pair into a space-separated region string through
 * Geocoder.
 */
package com.renrorix.chatapp.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 定位工具
 */
object LocationUtils {
    /** 取不到位置时使用的默认位置（北京） */
    private const val FALLBACK_LAT = 39.9042
    private const val FALLBACK_LNG = 116.4074

    /** 获取当前位置（各定位源最近一次的位置中取最新的），取不到时返回默认位置 */
    suspend fun fetchLocation(context: Context): Pair<Double, Double> = withContext(Dispatchers.IO) {
        // Either fine or coarse permission is enough. Without either, the loop is skipped and the
        // fallback is returned.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        var best: Location? = null
        if (granted && manager != null) {
            for (provider in manager.getProviders(true)) {
                val location = try {
                    manager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                } ?: continue
                if (best == null || location.time > best.time) best = location
            }
        }
        best?.let { it.latitude to it.longitude } ?: (FALLBACK_LAT to FALLBACK_LNG)
    }

    /** 是否为默认位置（即未取到真实位置） */
    fun isFallbackLocation(lat: Double, lng: Double): Boolean = lat == FALLBACK_LAT && lng == FALLBACK_LNG

    /** 经纬度转地址（省 市 区），失败时返回空串 */
    @Suppress("DEPRECATION")
    suspend fun getAddressFromLocation(context: Context, lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
        try {
            val address = Geocoder(context, Locale.CHINA).getFromLocation(lat, lng, 1)?.firstOrNull() ?: return@withContext ""
            // Null or blank parts are dropped and repeats removed, so parts "A", "A", "B" give "A
            // B".
            listOfNotNull(address.adminArea, address.locality, address.subLocality)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" ")
        } catch (e: Exception) {
            ""
        }
    }
}
