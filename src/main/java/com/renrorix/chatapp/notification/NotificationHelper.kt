/*
 * Posts and manages the app's Android notifications: chat and friend-request alerts, a
 * low-importance background-service notification, and a badge-only notification that carries an
 * unread count. Each public method that posts something first calls createNotificationChannel,
 * which registers the three app channels and applies the sound switch read from SessionManager.
 * showNotification runs a chain of gates: the device check, the channel choice, system and channel
 * enablement, then the in-app switch. Only after that does it build the tap intent, a
 * per-conversation ID and the notification. Reads from SessionManager are wrapped so that a
 * failure falls back to the permissive choice: sound on, details shown, keep showing.
 */
package com.renrorix.chatapp.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.renrorix.chatapp.MainActivity
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.push.HonorPushManager

/**
 * Holds no mutable state of its own; everything lasting lives in the system NotificationManager
 * and in SessionManager.
 */
object NotificationHelper {

    private const val CHANNEL_ID = "chatapp_messages"
    private const val CHANNEL_NAME = "消息通知"
    const val SERVICE_CHANNEL_ID = "chatapp_service"
    private const val SERVICE_CHANNEL_NAME = "消息服务"
    const val BADGE_CHANNEL_ID = "chatapp_badge"
    private const val BADGE_CHANNEL_NAME = "角标"

    // 小米厂商推送通道 ID
    private const val XIAOMI_PRIVATE_CHANNEL_ID = "161537"
    private const val XIAOMI_GROUP_CHANNEL_ID = "161538"

    // 聊天消息相关的通知通道（主消息通道与小米厂商消息通道）
    private val CHAT_CHANNEL_IDS = setOf(CHANNEL_ID, XIAOMI_PRIVATE_CHANNEL_ID, XIAOMI_GROUP_CHANNEL_ID)

    const val NOTIFICATION_ID_SERVICE = 1
    /**
     * The ID ranges do not overlap. Private chats get 4096..8191, groups get 8192..12287, and
     * friend requests get 12288. The service ID (1) and badge ID (2001) both sit below 4096, so
     * posting one kind never replaces another.
     */
    private const val NOTIFICATION_ID_PRIVATE_BASE = 4096
    private const val NOTIFICATION_ID_GROUP_BASE = 8192
    private const val NOTIFICATION_ID_FRIEND = 12288
    const val NOTIFICATION_ID_BADGE = 2001

    // 通知类型
    enum class NotificationType {
        PRIVATE_MESSAGE,
        GROUP_MESSAGE,
        FRIEND_REQUEST
    }

    // 通知数据结构
    data class NotificationData(
        val title: String,
        val content: String,
        val type: NotificationType,
        val chatId: String = "",
        val groupId: String = "",
        val userId: String = ""
    )

    // 创建通知渠道
    fun createNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "聊天消息通知"
            enableLights(true)
            setShowBadge(true)
            setBypassDnd(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // 仅通过 setSound() 控制声音
            try {
                // If reading the switch throws, the catch below still gives the channel the
                // default notification sound.
                val soundEnabled = SessionManager.soundEnabled
                if (soundEnabled) {
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
                    )
                } else {
                    // A null sound and null attributes make the main message channel silent.
                    setSound(null, null)
                }
            } catch (e: Exception) {
                // 读取设置失败时使用默认声音
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
            }
        }

        /**
         * This runs on every showNotification, getServiceNotification and setBadgeCount call.
         * Registering an ID that already exists keeps the settings that channel already has
         * instead of replacing them with the ones built above.
         */
        notificationManager.createNotificationChannel(channel)

        // 创建后台服务通知渠道
        val serviceChannel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            SERVICE_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "后台服务运行通知"
            // The ongoing service notification is kept out of the launcher badge, so only the
            // badge channel and the main message channel feed it.
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(serviceChannel)

        // 创建纯角标通知渠道：低重要性，无声音无震动
        val badgeChannel = NotificationChannel(
            BADGE_CHANNEL_ID,
            BADGE_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "桌面角标计数"
            // Low importance with no sound or vibration lets setBadgeCount change the count
            // without alerting the user.
            setShowBadge(true)
            setSound(null, null)
            enableVibration(false)
        }
        notificationManager.createNotificationChannel(badgeChannel)
    }

    /**
     * 更新通知渠道设置（用于声音开关立即生效）
     */
    fun updateNotificationChannelSettings(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Returns without doing anything if the main channel has not been registered yet.
        val channel = notificationManager.getNotificationChannel(CHANNEL_ID) ?: return

        val soundEnabled = SessionManager.soundEnabled
        if (soundEnabled) {
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        } else {
            channel.setSound(null, null)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 检查通知权限是否开启
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        // Checks only the app-wide switch; isNotificationAllowed also looks at a single channel's
        // importance.
        return context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    /**
     * 解析消息通知使用的通道 ID。
     * 声音开启且厂商通道已存在时使用厂商通道，否则使用主消息通道。
     */
    private fun resolveMessageChannel(context: Context, vendorChannelId: String?): String {
        // Friend requests pass null and so always use the main channel.
        if (vendorChannelId == null) return CHANNEL_ID
        val soundEnabled = try {
            SessionManager.soundEnabled
        } catch (e: Exception) {
            true
        }
        if (!soundEnabled) return CHANNEL_ID
        // 检查厂商通道是否存在
        val nm = context.getSystemService(NotificationManager::class.java)
        // A vendor channel is used only if something has already registered it on the device; this
        // object never creates it. Example: a private message with sound on and
        // XIAOMI_PRIVATE_CHANNEL_ID registered returns that ID. With sound off, it returns
        // CHANNEL_ID whether or not that channel exists.
        return if (nm.getNotificationChannel(vendorChannelId) != null) vendorChannelId
        else CHANNEL_ID
    }

    /**
     * 跳转系统应用通知设置页面
     */
    fun openNotificationSettings(context: Context) {
        val intent = Intent().apply {
            action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            // NEW_TASK is required because the context passed in may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * 检查是否允许发送通知
     * 不仅检查系统通知权限，还检查通知渠道的重要性
     */
    private fun isNotificationAllowed(context: Context, channelId: String): Boolean {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val systemNotifyEnabled = notificationManager.areNotificationsEnabled()

        if (!systemNotifyEnabled) {
            return false
        }

        // 检查通知渠道是否被用户关闭
        val channel = notificationManager.getNotificationChannel(channelId)
        // A channel that does not exist yet counts as allowed; only a channel the user has set to
        // IMPORTANCE_NONE blocks posting.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }

        return true
    }

    // 显示消息通知
    fun showNotification(context: Context, data: NotificationData) {
        // Channels must exist before resolveMessageChannel and isNotificationAllowed query them.
        createNotificationChannel(context)

        // 荣耀设备且为消息类通知：不显示单独的通知，改为刷新推送角标
        // 好友申请仍单独显示
        if (HonorPushManager.isHonorDevice() &&
            data.type != NotificationType.FRIEND_REQUEST) {
            BadgeHelper.refreshHonorBadgeViaPush(data.title, data.content)
            return
        }

        // 私聊/群聊优先使用小米厂商通道，好友请求使用主消息通道
        val vendorChannelId = when (data.type) {
            NotificationType.PRIVATE_MESSAGE -> XIAOMI_PRIVATE_CHANNEL_ID
            NotificationType.GROUP_MESSAGE -> XIAOMI_GROUP_CHANNEL_ID
            NotificationType.FRIEND_REQUEST -> null
        }
        // The channel is resolved before the permission check so that the importance check looks
        // at the channel that will actually be used.
        val actualChannelId = resolveMessageChannel(context, vendorChannelId)

        // 检查是否允许发送通知（同时检查系统权限和渠道重要性）
        if (!isNotificationAllowed(context, actualChannelId)) {
            return
        }

        // 检查应用内通知开关
        try {
            // This in-app switch is checked only after the system checks have passed.
            val notificationEnabled = SessionManager.notificationEnabled
            if (!notificationEnabled) {
                return
            }
        } catch (e: Exception) {
            // 读取设置失败时继续显示
        }

        // 根据通知类型设置不同的跳转
        val intent = when (data.type) {
            NotificationType.PRIVATE_MESSAGE -> {
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    action = "OPEN_PRIVATE_CHAT"
                    putExtra("chatId", data.chatId)
                    putExtra("friendId", data.userId)
                }
            }
            NotificationType.GROUP_MESSAGE -> {
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    action = "OPEN_GROUP_CHAT"
                    putExtra("groupId", data.groupId)
                }
            }
            NotificationType.FRIEND_REQUEST -> {
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    action = "OPEN_NEW_FRIENDS"
                }
            }
        }

        // 根据通知类型和 ID 计算唯一的 PendingIntent requestCode
        val notificationId = when (data.type) {
            NotificationType.PRIVATE_MESSAGE -> {
                // 私聊：使用 friendId 的 hashCode 确保相同好友共用同一通知
                // 使用位操作避免 Math.abs() 的溢出问题
                NOTIFICATION_ID_PRIVATE_BASE + (data.userId.hashCode() and 0xFFF)
            }
            NotificationType.GROUP_MESSAGE -> {
                // 群聊：使用 groupId 的 hashCode 确保相同群共用同一通知
                NOTIFICATION_ID_GROUP_BASE + (data.groupId.hashCode() and 0xFFF)
            }
            NotificationType.FRIEND_REQUEST -> {
                // 好友请求：使用固定 ID
                NOTIFICATION_ID_FRIEND
            }
        }

        // The notification ID doubles as the request code. Android treats two intents as equal
        // when they differ only in extras, so without separate codes every private chat would
        // share one PendingIntent. FLAG_UPDATE_CURRENT copies the newest extras into the existing
        // one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )

        // 根据通知类型设置不同的图标
        val iconResId = when (data.type) {
            NotificationType.PRIVATE_MESSAGE -> R.drawable.ic_message
            NotificationType.GROUP_MESSAGE -> R.drawable.ic_group
            NotificationType.FRIEND_REQUEST -> R.drawable.ic_person_add
        }

        // 检查是否启用通知声音
        val soundEnabled = try {
            isSoundEnabled()
        } catch (e: Exception) {
            true
        }

        // 检查是否在通知栏显示详细内容
        val showDetail = try {
            SessionManager.showDetail
        } catch (e: Exception) {
            true
        }

        // 根据设置决定通知内容
        val notificationContent = if (showDetail) {
            data.content
        } else {
            "您收到一条新消息"
        }

        // On Android 8 and later the channel controls importance and sound, so setPriority and
        // setDefaults matter only on older versions. setSilent still mutes this single
        // notification on newer versions.
        val compatBuilder = NotificationCompat.Builder(context, actualChannelId)
            .setSmallIcon(iconResId)
            .setContentTitle(data.title)
            .setContentText(notificationContent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            // 根据声音设置决定是否播放声音
            .setDefaults(if (soundEnabled) NotificationCompat.DEFAULT_SOUND else 0)
            // A channel keeps the sound it was created with, so with sound off the notification
            // itself is silent.
            .setSilent(!soundEnabled)
            .setNumber(0)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            // 显示在安全锁屏视图上
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // 仅在需要显示详细内容时设置 BigTextStyle，否则使用默认样式显示通用文本
        if (showDetail) {
            // BigTextStyle is added only with details on, because the expanded view would
            // otherwise show the full content.
            compatBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(data.content))
        }

        // 所有类型均使用消息类别
        compatBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)

        val notification = compatBuilder.build()

        // 发送通知
        try {
            // A SecurityException, for example when the notification permission is missing on
            // newer Android versions, is logged rather than thrown. Callers never see a failure
            // here.
            NotificationManagerCompat.from(context)
                .notify(notificationId, notification)
        } catch (e: SecurityException) {
            Log.e("NotificationHelper", "通知权限缺失", e)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "显示通知失败", e)
        }
    }

    /**
     * 检查声音是否启用
     */
    private fun isSoundEnabled(): Boolean {
        return try {
            SessionManager.soundEnabled
        } catch (e: Exception) {
            true
        }
    }

    // 获取后台服务通知
    fun getServiceNotification(context: Context): Notification {
        // The service channel has to exist before a notification is built against it.
        createNotificationChannel(context)

        // setOngoing keeps the user from swiping this notification away.
        return NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_message)
            .setContentTitle("知遇相逢")
            .setContentText("正在后台运行")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    // 取消指定通知
    fun cancelNotification(context: Context, id: Int) {
        // Removes only a notification posted with no tag, which matches how every method here
        // posts.
        NotificationManagerCompat.from(context).cancel(id)
    }

    // 取消所有通知
    fun cancelAllNotifications(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // activeNotifications lists only this app's notifications.
        val activeNotifications = notificationManager.activeNotifications

        for (notification in activeNotifications) {
            // 只取消聊天消息相关通道（含厂商消息通道）中的通知，不取消服务、角标等其他通道的通知
            val channelId = notification.notification?.channelId
            // Notifications on the vendor message channels are cleared too, even if other code
            // posted them. Service and badge notifications stay.
            if (channelId != null && CHAT_CHANNEL_IDS.contains(channelId)) {
                notificationManager.cancel(notification.id)
            }
        }
    }

    // 设置角标数量（纯角标通知）
    fun setBadgeCount(context: Context, count: Int) {
        // Any failure in this method is printed and not thrown, so a badge update never breaks the
        // caller.
        try {
            createNotificationChannel(context)
            val notificationManager = NotificationManagerCompat.from(context)

            // Zero and negative counts are treated alike: the badge notification is removed.
            if (count <= 0) {
                notificationManager.cancel(NOTIFICATION_ID_BADGE)
                return
            }

            // The count is capped for display and for setNumber; for example, 150 becomes 99.
            val badgeCount = if (count > 99) 99 else count

            // 创建跳转到 app 的 Intent
            val intent = Intent(context, MainActivity::class.java)
            // The intent carries no action or extras, so a fixed request code of 0 always leads to
            // the same plain launch of MainActivity.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            // 构建角标通知
            val notification = NotificationCompat.Builder(context, BADGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_message)
                .setContentTitle("知遇相逢")
                .setContentText("您有${badgeCount}条未读消息")
                .setNumber(badgeCount)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .build()

            // getDeclaredField throws on builds whose Notification class lacks this field. The
            // catch then leaves only the standard setNumber count.
            try {
                // 小米：使用反射设置 MIUI 通知角标扩展字段
                val extraNotification = notification.javaClass.getDeclaredField("extraNotification")
                extraNotification.isAccessible = true
                val extra = extraNotification.get(notification)
                val method = extra.javaClass.getDeclaredMethod("setMessageCount", Int::class.javaPrimitiveType)
                method.invoke(extra, badgeCount)
            } catch (e: Exception) {
                // 无此字段或方法时静默跳过
            }

            // The fixed ID means each call replaces the previous badge notification instead of
            // stacking a new one.
            notificationManager.notify(NOTIFICATION_ID_BADGE, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
