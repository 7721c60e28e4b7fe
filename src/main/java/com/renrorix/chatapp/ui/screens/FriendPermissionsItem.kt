/*
 * Draws a white card of four friend-adding permission rows (phone, group chat, ID, nearby), each
 * showing one flag read from dto. A row's change goes to updatePermission with the scope, the
 * settings state, the context and a key string equal to the flag's property name, so the card
 * keeps no state of its own.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.UserSettingDTO
import kotlinx.coroutines.CoroutineScope

/**
 * Shown values come from dto, not settings.value, so rows only change when the caller passes an
 * updated dto; the LazyItemScope receiver limits calls to lazy list items.
 */
@Composable
fun LazyItemScope.FriendPermissionsItem(
    dto: UserSettingDTO?,
    scope: CoroutineScope,
    settings: MutableState<UserSettingDTO?>,
    context: Context
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            // Grey section caption, 'ways to add me'.
            Text(
                "添加我的方式",
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp
            )
            // A missing setting counts as allowed
            PermissionCheckItem("手机号", "他人可通过手机号搜索添加我", dto?.add_by_phone ?: true) { checked ->
                updatePermission(scope, settings, context, "add_by_phone", checked)
            }
            PermissionCheckItem("群聊", "他人可通过群聊添加我", dto?.add_by_group ?: true) { checked ->
                updatePermission(scope, settings, context, "add_by_group", checked)
            }
            PermissionCheckItem("ID号", "他人可通过ID号搜索添加我", dto?.add_by_id ?: true) { checked ->
                updatePermission(scope, settings, context, "add_by_id", checked)
            }
            PermissionCheckItem("附近的人", "他人可通过附近的人添加我", dto?.add_by_nearby ?: true) { checked ->
                updatePermission(scope, settings, context, "add_by_nearby", checked)
            }
        }
    }
}
