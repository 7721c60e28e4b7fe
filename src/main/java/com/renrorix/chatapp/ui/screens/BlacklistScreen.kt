/*
 * Loads the blacklist once when the screen enters composition, shows a spinner until that load
 * returns, then shows either an empty-state message or one row per blocked user with a remove
 * button. Only two state values drive the screen: users, which holds the rows, and loading, which
 * picks the spinner. A successful remove drops the row from the local list without reloading the
 * whole list. Errors from either call appear only as a short toast.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.BlacklistUserDTO
import com.renrorix.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.launch

/**
 * 黑名单：列出已拉黑的用户，可逐个移出。
 */
@Composable
fun BlacklistScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is only ever replaced with a new list, never changed in place, so Compose sees each
    // change and recomposes.
    var users by remember { mutableStateOf<List<BlacklistUserDTO>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the fetch runs once per entry into composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        when (val r = UserRepository.listBlacklist()) {
            is Result.Success -> users = r.data
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
        // Runs after both branches, so a failed load ends the spinner and falls through to the
        // empty message rather than spinning forever.
        loading = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            FriendPageTopBar(title = "黑名单", onBack = onBack)
            // Order matters: loading is tested first, so the empty initial list does not flash the
            // empty message before the first load returns.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
                users.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("黑名单为空", color = Color(0xFF999999), fontSize = 14.sp)
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // A leading item with no key gives an 8dp gap under the top bar before the
                    // first row.
                    item { Spacer(modifier = Modifier.height(8.dp)) }
                    // Keying rows by id keeps each row's identity when another row is filtered
                    // out; LazyColumn throws if two users share an id.
                    items(users, key = { it.id }) { user ->
                        Surface(color = Color.White, modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                NetworkAvatar(avatarUrl = user.avatar, name = user.name, size = 44)
                                Spacer(modifier = Modifier.width(12.dp))
                                // weight(1f) gives the name column all leftover width, which
                                // pushes the remove button to the row's end.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(user.name, fontSize = 16.sp)
                                    Text("ID：${user.id}", fontSize = 12.sp, color = Color(0xFF999999))
                                }
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            // The call runs in the screen's coroutine scope, which
                                            // is cancelled if the screen leaves composition before
                                            // the call returns.
                                            when (val r = UserRepository.removeFromBlacklist(user.id)) {
                                                is Result.Success -> {
                                                    // users is read when the call finishes, not when the
                                                    // tap happened, so rows removed by other taps in the
                                                    // meantime stay removed.
                                                    users = users.filter { it.id != user.id }
                                                    Toast.makeText(context, "已移出黑名单", Toast.LENGTH_SHORT).show()
                                                }
                                                is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    },
                                    shape = RoundedCornerShape(16.dp)
                                ) { Text("移出", color = Color(0xFF07C160), fontSize = 14.sp) }
                            }
                        }
                    }
                }
            }
        }
    }
}
