/*
 * Renders the update-check row and three link rows of an about card inside the caller's Column.
 * All changing state lives in MutableState holders that the caller owns and passes in, so this
 * class only reads and sets them. A tap on the first row marks a check as running and then starts
 * checkForUpdate in a new IO coroutine, handing it the same holders. The row then shows whatever
 * those holders contain on each recomposition.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.dto.VersionInfoDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AboutScreenCardContent(
    private val localVersionCode: Int,
    private val onUserAgreement: () -> Unit,
    private val onPrivacyPolicy: () -> Unit,
    private val onCustomerService: () -> Unit,
    private val isCheckingUpdate: MutableState<Boolean>,
    private val latestVersion: MutableState<VersionInfoDTO?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val versionInfo: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .clickable {
                    // Blocks overlapping checks, so taps do nothing while the flag says a check is
                    // running.
                    if (isCheckingUpdate.value) return@clickable
                    // The flag is set before the launch, so a second quick tap is already
                    // rejected. Nothing in this class sets it back to false.
                    isCheckingUpdate.value = true
                    // The update check runs off the main thread
                    CoroutineScope(Dispatchers.IO).launch {
                        // checkForUpdate gets the same state holders this row reads, so anything
                        // it writes to them appears here on the next recomposition.
                        checkForUpdate(
                            localVersionCode,
                            isCheckingUpdate,
                            latestVersion,
                            showUpdateDialog,
                            versionInfo
                        )
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the leftover width, which pushes the spinner or
            // arrow to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("检查更新", fontSize = 16.sp)
                Text(versionInfo.value, color = Color(0xFF999999), fontSize = 12.sp)
            }

            // The spinner replaces the arrow for as long as the checking flag stays true.
            if (isCheckingUpdate.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color(0xFF07C160)
                )
            } else {
                Icon(
                    painterResource(id = R.drawable.ic_arrow_right),
                    contentDescription = "箭头",
                    tint = Color(0xFF999999)
                )
            }
        }
        // These rows always come in this fixed order, and each one gets its own caller-supplied
        // callback.
        AboutItem("用户协议", onClick = onUserAgreement)
        AboutItem("隐私政策", onClick = onPrivacyPolicy)
        AboutItem("联系我们", onClick = onCustomerService)
    }
}
