/*
 * Shows one group join request to the group owner or an admin and lets them approve or reject it.
 * The screen turns the request DTO into display lines and passes them to RequestDetailLayout. The
 * shared process lambda calls the approve or reject repository method, shows a toast with the
 * outcome, and calls onResultDone only when the call succeeds.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO
import kotlinx.coroutines.launch

/**
 * 入群申请详情（群主或管理员）：待处理时可同意或拒绝，完成后 onResultDone；点击申请人打开其资料页。
 */
@Composable
fun GroupJoinRequestDetailScreen(
    dto: GroupJoinRequestDTO,
    onNavigateBack: () -> Unit,
    onResultDone: () -> Unit,
    onUserClick: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Passed to RequestDetailLayout. It is set before the coroutine starts and cleared after
    // either outcome, so it does not stay true once a result comes back.
    var isProcessing by remember { mutableStateOf(false) }

    // True calls approveGroupJoinRequest and false calls rejectGroupJoinRequest. Both calls need
    // only dto.id.
    val process: (Boolean) -> Unit = { approve ->
        isProcessing = true
        scope.launch {
            val result = if (approve) UserRepository.approveGroupJoinRequest(dto.id)
                else UserRepository.rejectGroupJoinRequest(dto.id)
            when (result) {
                is Result.Success -> {
                    Toast.makeText(context, if (approve) "已同意入群" else "已拒绝", Toast.LENGTH_SHORT).show()
                    // Only the success branch leaves the screen. After an error the user stays
                    // here and can try again.
                    onResultDone()
                }
                is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
            isProcessing = false
        }
    }

    // An empty message is shown as 无, so the 附言 line is never blank. Tapping the name opens the
    // applicant's profile through applicant_id.
    RequestDetailLayout(
        title = "入群申请",
        avatar = dto.applicant_avatar,
        name = dto.applicant_name,
        onNameClick = { onUserClick(dto.applicant_id) },
        lines = listOf("申请加入：${dto.group_name}", "附言：${dto.message.ifEmpty { "无" }}", "时间：${dto.request_time}"),
        status = dto.status,
        acceptLabel = "同意",
        isProcessing = isProcessing,
        onBack = onNavigateBack,
        onAccept = { process(true) },
        onReject = { process(false) }
    )
}
