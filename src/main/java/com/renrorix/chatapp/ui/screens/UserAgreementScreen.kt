/*
 * Shows the user agreement, seeding title and content from UserRepository's cache and then
 * refreshing them from the server once per entry into composition. A successful fetch replaces the
 * text and stores it back under the same key. A failed one leaves cached text in place, and the
 * error text only takes over the page when there was nothing to show.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

/**
 * One key is shared by the cache read, the fetch and the cache write.
 */
private const val USER_AGREEMENT_KEY = "user_agreement"

/**
 * 用户协议：先显示本地缓存，再从服务端取最新版本并写回缓存；无缓存且请求失败时显示错误。
 */
@Composable
fun UserAgreementScreen(onBack: () -> Unit) {
    val cached = remember { UserRepository.getCachedAgreement(USER_AGREEMENT_KEY) }
    // Without a cache, the title starts as the default and content as empty, which is what lets a
    // failed fetch show the error.
    var title by remember { mutableStateOf(cached?.title ?: "用户协议") }
    var content by remember { mutableStateOf(cached?.content ?: "") }
    var error by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        when (val r = UserRepository.getAgreement(USER_AGREEMENT_KEY)) {
            is Result.Success -> {
                title = r.data.title; content = r.data.content; error = ""
                UserRepository.cacheAgreement(USER_AGREEMENT_KEY, r.data.title, r.data.content)
            }
            is Result.Error -> if (content.isEmpty()) error = r.message
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                // The bar shows the live title, so it changes when the fetched title differs from
                // the cached one.
                AuthTitleBar(title, onBack)
            }
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp)) {
                // error wins over title and content, so the page shows either the message or the
                // agreement, never both.
                if (error.isNotEmpty()) {
                    Text(error, fontSize = 14.sp, color = Color(0xFFE53935))
                } else {
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333), modifier = Modifier.padding(bottom = 12.dp))
                    Text(content, fontSize = 13.sp, color = Color(0xFF555555), lineHeight = 20.sp)
                }
            }
        }
    }
}
