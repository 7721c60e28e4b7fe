/*
 * Makes ChatApp this activity's content. It passes notification intents to App, both the launch
 * intent and any delivered later through onNewIntent, so that the composition can navigate.
 */
package com.renrorix.chatapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 唯一的 Activity：承载 Compose 导航主机。
 * 通知点击带来的动作（OPEN_PRIVATE_CHAT / OPEN_GROUP_CHAT / OPEN_NEW_FRIENDS）交给 App.updatePendingIntent，由主机跳转。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published before setContent, so a launch intent is already pending when ChatApp first
        // composes.
        publishIntent(intent)
        // If the application is not an App, the cast gives null and ChatApp receives null.
        setContent { ChatApp(application as? App) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        publishIntent(intent)
    }

    private fun publishIntent(intent: Intent?) {
        val action = intent?.action ?: return
        // Actions without the OPEN_ prefix leave the pending intent unchanged.
        if (!action.startsWith("OPEN_")) return
        // Each extra key maps to its string value, and non-string extras become empty text. For
        // example, friendId=42 stays "42".
        val extras = intent.extras?.keySet()?.associateWith { intent.getStringExtra(it) ?: "" } ?: emptyMap()
        (application as? App)?.updatePendingIntent(action, extras)
    }
}
