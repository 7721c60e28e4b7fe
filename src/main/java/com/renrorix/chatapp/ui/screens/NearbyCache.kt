/*
 * Keeps the last nearby-user list and the coordinates it was fetched for in one process-wide
 * object. update overwrites all four fields together and stamps the time that hasValidCache checks
 * against the ten-minute window.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.NearbyUserDTO

/**
 * 附近的人结果缓存（进程内）：再次进入页面时先显示缓存，有效期内不重新定位。
 */
object NearbyCache {
    /** 缓存有效期：10 分钟 */
    private const val VALID_MS = 10 * 60 * 1000L

    var users: List<NearbyUserDTO> = emptyList()
        private set
    var lat: Double = 0.0
        private set
    var lng: Double = 0.0
        private set
    /** 缓存时间（毫秒），0 表示无缓存 */
    var timestamp: Long = 0L
        private set

    /**
     * Needs both a stamp and an age under VALID_MS. For example, a stamp of 1,000,000 ms stays
     * valid until just before 1,600,000 ms.
     */
    fun hasValidCache(): Boolean = timestamp > 0 && System.currentTimeMillis() - timestamp < VALID_MS

    fun update(users: List<NearbyUserDTO>, lat: Double, lng: Double) {
        this.users = users
        this.lat = lat
        this.lng = lng
        timestamp = System.currentTimeMillis()
    }
}
