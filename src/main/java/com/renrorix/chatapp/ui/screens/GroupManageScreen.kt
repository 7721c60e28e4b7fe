/*
 * Renders the group management screen: a grey full-screen surface holding a white top bar and a
 * card of action rows separated by thin dividers. Most rows only pass their click to navigation
 * callbacks supplied by the caller. Two rows do work here. For the owner, a verify-join switch
 * shows the new value at once, then asks the repository to store it using the session token, and
 * flips back if that fails. The dissolve row launches dissolveGroup in the screen's coroutine
 * scope, handing it the repository, the context and onDismissGroup.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.Result

import kotlinx.coroutines.launch

/**
 * 群管理页面
 * 包含转让群主、添加管理员、移除管理员、解散群聊等管理操作
 *
 * @param groupId 群 ID
 * @param isOwner 是否为群主
 * @param verifyJoin 是否需要验证入群
 * @param onBack 返回按钮回调
 * @param onNavigateToTransferOwner 跳转到转让群主页面
 * @param onNavigateToAddAdmin 跳转到添加管理员页面
 * @param onNavigateToRemoveAdmin 跳转到移除管理员页面
 * @param onDismissGroup 解散群聊回调
 * @param onComplaint 投诉回调
 */
@Composable
fun GroupManageScreen(
    groupId: String,
    isOwner: Boolean = false,
    verifyJoin: Boolean = false,
    onBack: () -> Unit,
    onNavigateToTransferOwner: () -> Unit,
    onNavigateToAddAdmin: () -> Unit,
    onNavigateToRemoveAdmin: () -> Unit,
    onDismissGroup: () -> Unit,
    onComplaint: () -> Unit = {}
) {
    // The context is used to get the repository and for the dissolve toasts.
    val context = LocalContext.current
    // This scope belongs to this composition. Leaving the screen cancels any verify-join update
    // or dissolve that is still running.
    val scope = rememberCoroutineScope()
    // remember has no keys, so getInstance runs only when the screen first enters composition, and
    // every later recomposition reuses the same repository.
    val localMessageRepository = remember { LocalMessageRepository.getInstance(context) }

    // 入群验证开关状态
    var verifyJoinEnabled by remember { mutableStateOf(verifyJoin) }
    // 加载状态（开关变更时）
    var isLoading by remember { mutableStateOf(false) }

    // The grey background fills the screen, so the white top bar and the white card stand out from
    // it by color, and the bar also by its 4 dp shadow.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // Top/Start arrangement stacks the bar, a 16 dp gap and the card from the top edge, which
        // leaves any spare height empty below the card.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ==================== 顶部导航栏 ====================
            // 白色背景，包含返回按钮
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // Back handling goes entirely through onBack; this screen keeps no state that
                // would need saving before leaving.
                GroupManageTopBarContent(onBack = onBack)
            }

            // 顶部间距
            Spacer(modifier = Modifier.height(16.dp))

            // ==================== 操作列表卡片 ====================
            // 包裹所有管理操作项的卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                // 卡片内容
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // 0. 入群验证开关（仅群主可用，放在最上方）
                    if (isOwner) {
                        // SpaceBetween keeps the label at the start of the row and pushes the
                        // spinner-and-switch group to the end.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = "入群验证",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                color = Color.Black
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // 加载中时显示进度指示器
                                if (isLoading) {
                                    // The spinner and its 8 dp gap are composed only while
                                    // isLoading is true, so during a request they appear to the
                                    // left of the switch and then disappear.
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        strokeWidth = 2.dp,
                                        color = PrimaryGreen
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                }
                                // verifyJoinEnabled was seeded from verifyJoin only once, because
                                // its remember has no key, so a different verifyJoin passed in
                                // later does not reset the switch. The new value is shown before
                                // the request finishes. enabled = !isLoading blocks a second
                                // toggle until this one settles.
                                Switch(
                                    enabled = !isLoading,
                                    checked = verifyJoinEnabled,
                                    onCheckedChange = { checked ->
                                        verifyJoinEnabled = checked
                                        isLoading = true
                                        scope.launch {
                                            // The token is read inside the coroutine at each
                                            // toggle, not captured when the screen is composed.
                                            val userToken = SessionManager.getToken()
                                            // A null or empty token skips the update. Then, or
                                            // when the server refuses it, the switch goes back.
                                            // isLoading is still cleared just below.
                                            if (userToken.isNullOrEmpty() || localMessageRepository.updateGroupVerifyJoin(
                                                    userToken, groupId, checked
                                                ) !is Result.Success
                                            ) {
                                                // Restoring with !checked gives back the value from
                                                // before the toggle, because the switch cannot
                                                // change again while loading. Example: it was off,
                                                // the user turns it on, the request fails, and the
                                                // switch returns to off.
                                                verifyJoinEnabled = !checked
                                            }
                                            // This runs after both success and failure, so the
                                            // spinner goes away and the switch is enabled again in
                                            // either case.
                                            isLoading = false
                                        }
                                    }
                                )
                            }
                        }

                        // The divider sits inside the isOwner branch, so non-owners see no extra
                        // line above the transfer row.
                        Divider(color = DividerColor, thickness = 0.5.dp)
                    }

                    // 1. 转让群主（仅群主可操作，非群主显示但禁用）
                    GroupManageActionItem(
                        icon = "📋",
                        text = "转让群主",
                        isDisabled = !isOwner,
                        onClick = if (isOwner) onNavigateToTransferOwner else null
                    )

                    // The transfer row above is shown to everyone, but for non-owners it is styled
                    // as disabled and gets a null onClick instead of the navigation callback.
                    Divider(
                        color = DividerColor,
                        thickness = 0.5.dp
                    )

                    // 2. 添加管理员
                    GroupManageActionItem(
                        icon = "➕",
                        text = "添加管理员",
                        isDisabled = false,
                        onClick = onNavigateToAddAdmin
                    )

                    // Add-admin is never disabled here, whatever isOwner is; its click goes
                    // straight to onNavigateToAddAdmin.
                    Divider(
                        color = DividerColor,
                        thickness = 0.5.dp
                    )

                    // 3. 移除管理员
                    GroupManageActionItem(
                        icon = "➖",
                        text = "移除管理员",
                        isDisabled = false,
                        onClick = onNavigateToRemoveAdmin
                    )

                    // Remove-admin above and dissolve below are also offered whatever isOwner is.
                    // onDismissGroup is not called here; it goes to dissolveGroup, so it runs only
                    // if dissolveGroup invokes it.
                    Divider(
                        color = DividerColor,
                        thickness = 0.5.dp
                    )

                    // 4. 解散群聊（红色样式）
                    DismissGroupActionItem(
                        onClick = { scope.launch { dissolveGroup(groupId, localMessageRepository, context, onDismissGroup) } }
                    )

                    // onComplaint defaults to an empty lambda, so the complaint row stays
                    // clickable and does nothing when the caller gives no handler.
                    Divider(
                        color = DividerColor,
                        thickness = 0.5.dp
                    )

                    // 5. 投诉
                    GroupManageActionItem(
                        icon = "⚠️",
                        text = "投诉",
                        isDisabled = false,
                        onClick = onComplaint
                    )
                }
            }
        }
    }
}
