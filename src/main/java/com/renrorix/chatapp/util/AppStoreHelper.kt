package com.renrorix.chatapp.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.net.toUri

/**
 * 应用商店智能选择器
 * 根据设备品牌自动跳转到对应厂商应用商店
 */
object AppStoreHelper {

    private const val TAG = "AppStoreHelper"

    /**
     * 智能打开应用商店
     * @return true 跳转成功，false 商店与浏览器均跳转失败
     */
    fun openAppStore(context: Context): Boolean {
        val brand = Build.BRAND?.lowercase() ?: ""
        val pkg   = context.packageName

        Log.i(TAG, "设备品牌: $brand, 包名: $pkg")

        // 优先尝试厂商专属商店
        val storeIntent = getStoreIntent(brand, pkg)
        // Returns on the first success; a brand with no vendor store skips directly to the generic
        // scheme.
        if (storeIntent != null && tryStartActivity(context, storeIntent)) {
            Log.i(TAG, "厂商商店跳转成功: $brand")
            return true
        }

        // 降级：尝试通用 market:// 商店
        val playIntent = Intent(Intent.ACTION_VIEW, "market://details?id=$pkg".toUri()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (tryStartActivity(context, playIntent)) {
            Log.i(TAG, "通用商店跳转成功")
            return true
        }

        // 最终降级：浏览器
        Log.w(TAG, "应用商店未安装，跳转浏览器")
        // false comes back only when every earlier attempt has failed.
        return openBrowserFallback(context)
    }

    /**
     * 根据品牌构建厂商商店 Intent
     */
    private fun getStoreIntent(brand: String, pkg: String) = when {
        // 小米 / Redmi — mimarket://
        brand.contains("xiaomi") || brand.contains("redmi") -> {
            // Branches are tested top to bottom with substring matches on the lowercased brand, so
            // "redmi" and "xiaomi" both pick this store; the first matching branch wins.
            Intent(Intent.ACTION_VIEW, "mimarket://details?id=$pkg".toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // vivo — vivomarket://
        brand.contains("vivo") -> {
            Intent(Intent.ACTION_VIEW, "vivomarket://details?id=$pkg".toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // OPPO / 一加 / Realme — colormarket://
        brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme") -> {
            Intent(Intent.ACTION_VIEW, "colormarket://details?id=$pkg".toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // 荣耀 — honormarket://
        brand.contains("honor") -> {
            Intent(Intent.ACTION_VIEW, "honormarket://details?id=$pkg".toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // 华为 — appmarket://
        brand.contains("huawei") -> {
            Intent(Intent.ACTION_VIEW, "appmarket://details?id=$pkg".toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        else -> null
    }

    /**
     * 安全地启动 Activity，不抛异常
     */
    private fun tryStartActivity(context: Context, intent: Intent): Boolean {
        return try {
            // startActivity throws, for example ActivityNotFoundException, when no installed app
            // handles the URI; catching it turns that into false so the caller can fall back.
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "启动失败: ${e.message}")
            false
        }
    }

    /**
     * 降级：打开浏览器访问下载页
     */
    private fun openBrowserFallback(context: Context): Boolean {
        return try {
            val url = "https://download.example/api/website/download?type=android"
            val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // Any failure to open the browser is logged with its stack trace and reported as
            // false.
            Log.e(TAG, "跳转浏览器失败", e)
            false
        }
    }
}
