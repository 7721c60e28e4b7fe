/*
 * Handles Xiaomi push SDK callbacks. Message arrival, pass-through and click events are only
 * logged. A successful "register" result yields the RegId, which goes to
 * XiaomiPushManager.reportPushToken. onCommandResult and onReceiveRegisterResult use the same
 * register handling, so whichever of them the SDK delivers reports the id.
 */
package com.renrorix.chatapp.push

import android.content.Context
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushMessageReceiver : PushMessageReceiver() {
    private val TAG = "XiaomiPushReceiver"

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        // 接收通知栏消息回调
        Log.i(TAG, "收到通知栏消息: ${message?.title}")
    }

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        // 接收普通消息回调（透传消息）
        Log.i(TAG, "收到透传消息: ${message?.content}")
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        // 点击通知栏消息回调
        Log.i(TAG, "用户点击通知栏消息: ${message?.title}")
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        // 命令回调（包含注册结果）
        val command = message?.command ?: return
        val arguments = message.commandArguments ?: emptyList()
        val resultCode = message.resultCode

        Log.i(TAG, "命令回调: command=$command, resultCode=$resultCode, args=$arguments")

        // Commands other than "register" are only logged above.
        when (command) {
            "register" -> {
                // Only result code 0 counts as success. For example, args ["abc"] report "abc",
                // while empty args give "" and nothing is reported.
                if (resultCode == 0L) {
                    val regId = arguments.getOrNull(0) ?: ""
                    if (regId.isNotEmpty()) {
                        Log.i(TAG, "小米推送注册成功, RegId: $regId")
                        XiaomiPushManager.reportPushToken(regId)
                    }
                } else {
                    Log.e(TAG, "小米推送注册失败, resultCode=$resultCode, reason=${message.reason}")
                }
            }
        }
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        // 注册结果回调
        val command = message?.command ?: return
        val arguments = message.commandArguments ?: emptyList()
        val resultCode = message.resultCode

        when (command) {
            "register" -> {
                if (resultCode == 0L) {
                    val regId = arguments.getOrNull(0) ?: ""
                    if (regId.isNotEmpty()) {
                        Log.i(TAG, "小米推送注册结果成功, RegId: $regId")
                        XiaomiPushManager.reportPushToken(regId)
                    }
                } else {
                    Log.e(TAG, "小米推送注册结果失败, resultCode=$resultCode")
                }
            }
        }
    }
}
