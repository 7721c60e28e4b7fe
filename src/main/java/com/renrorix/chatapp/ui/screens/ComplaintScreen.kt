/*
 * Builds a complaint form with a green title bar: single-choice chips for the reason and the
 * target type, then fields for the target ID, a description and contact details, and a submit
 * button. All form state lives in remembered MutableState holders. The holders themselves, not
 * their values, are passed to helpers such as submitComplaint, the placeholder, the error message
 * and the button label, so those helpers read or write the live state. Submitting needs a chosen
 * reason and is blocked while a submission is running. The success dialog is drawn on top of the
 * form whenever showSuccessDialog is true.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

/** 投诉原因 */
private val complaintCategories = listOf("色情低俗", "违法违规", "诈骗", "骚扰辱骂", "虚假信息", "侵权", "其他")

/** 被举报对象类型（与各入口传入的 type 一致） */
private val complaintTargetTypes = listOf("用户", "群聊", "帖子", "评论")

/**
 * 投诉举报：选择原因、举报对象（入口带入类型与 ID 时预先填好）、描述与联系方式后提交。
 * 未选原因时不提交；提交成功后显示提示卡片并清空表单。
 */
@Composable
fun ComplaintScreen(
    onClose: () -> Unit,
    initialComplaintType: String? = null,
    initialRelatedId: String? = null
) {
    // A submission launched here is cancelled if the screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    // An empty string means no reason has been picked yet. The submit handler checks for it with
    // isBlank, and no chip matches it.
    val selectedCategory = remember { mutableStateOf("") }
    // A null or blank incoming type falls back to "用户". The value is remembered without a key, so
    // later changes to initialComplaintType are ignored. A type not found in complaintTargetTypes
    // is kept, but then no chip shows as selected.
    val selectedTargetType = remember { mutableStateOf(initialComplaintType?.takeIf { it.isNotBlank() } ?: "用户") }
    // A null ID starts the field empty. Like the type, it is read only on the first composition.
    val targetId = remember { mutableStateOf(TextFieldValue(initialRelatedId ?: "")) }
    val description = remember { mutableStateOf(TextFieldValue("")) }
    val contact = remember { mutableStateOf(TextFieldValue("")) }
    // Together with the button's enabled flag, this stops a second submission while one is in
    // flight.
    val submitting = remember { mutableStateOf(false) }
    val showSuccessDialog = remember { mutableStateOf(false) }
    // An empty string hides the error line, and any non-empty text shows it under the fields.
    val errorMsg = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        // 绿色标题栏（返回图标为白色）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF07C160))
                .padding(horizontal = 12.dp, vertical = 14.dp)
        ) {
            Box(modifier = Modifier.align(Alignment.CenterStart)) { ComplaintBackIcon(onClose)() }
            Text(
                "投诉举报",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            ComplaintSectionTitle("投诉原因")
            // Picking a reason also clears errorMsg, so the "请选择投诉原因" prompt goes away as soon as
            // a reason is chosen.
            ComplaintChoices(complaintCategories, selectedCategory.value) {
                selectedCategory.value = it
                errorMsg.value = ""
            }

            Spacer(Modifier.height(16.dp))
            ComplaintSectionTitle("举报对象")
            // Changing the target type leaves targetId as typed; the field is not cleared.
            ComplaintChoices(complaintTargetTypes, selectedTargetType.value) { selectedTargetType.value = it }
            Spacer(Modifier.height(8.dp))
            // The placeholder receives the selectedTargetType holder, so it is built from the type
            // chosen at the time it is shown.
            OutlinedTextField(
                value = targetId.value,
                onValueChange = { targetId.value = it },
                placeholder = { ComplaintTargetHint(selectedTargetType)() },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = complaintFieldColors()
            )

            Spacer(Modifier.height(16.dp))
            ComplaintSectionTitle("问题描述")
            // This field has no singleLine flag and a minimum height of 120dp, so long
            // descriptions wrap and the field grows.
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                placeholder = { Text("请描述具体情况", color = Color(0xFFBBBBBB), fontSize = 14.sp) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp),
                colors = complaintFieldColors()
            )

            Spacer(Modifier.height(16.dp))
            ComplaintSectionTitle("联系方式（选填）")
            OutlinedTextField(
                value = contact.value,
                onValueChange = { contact.value = it },
                placeholder = { Text("手机号或邮箱", color = Color(0xFFBBBBBB), fontSize = 14.sp) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = complaintFieldColors()
            )

            // The error line is placed only while errorMsg holds text.
            if (errorMsg.value.isNotEmpty()) {
                ComplaintErrorMessage(errorMsg)()
            }

            Spacer(Modifier.height(24.dp))
            // A tap leads to one of three outcomes. With no reason chosen, it only sets the error.
            // With a reason and nothing in flight, it clears the error and starts a submission.
            // While a submission is already running, it does nothing.
            Button(
                onClick = {
                    if (selectedCategory.value.isBlank()) {
                        errorMsg.value = "请选择投诉原因"
                    } else if (!submitting.value) {
                        errorMsg.value = ""
                        // submitting is set before launch, so a second tap handled before the
                        // coroutine starts already sees true and is ignored.
                        submitting.value = true
                        scope.launch {
                            // Every holder is passed in, so submitComplaint reads the current form
                            // values when it runs. Clearing submitting and showing the dialog are
                            // left to that function.
                            submitComplaint(
                                selectedCategory, selectedTargetType, targetId, description, contact,
                                submitting, showSuccessDialog, errorMsg
                            )
                        }
                    }
                },
                enabled = !submitting.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
            ) {
                with(ComplaintSubmitButtonLabel(submitting)) { invoke() }
            }
        }
    }

    // The dialog sits outside the Column and covers the form. A tap outside it or a back press
    // sets showSuccessDialog to false, which closes it.
    if (showSuccessDialog.value) {
        Dialog(onDismissRequest = { showSuccessDialog.value = false }) {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                with(ComplaintSuccessCard(showSuccessDialog)) { invoke() }
            }
        }
    }
}

@Composable
private fun ComplaintSectionTitle(text: String) {
    // The bottom padding separates each section title from the chips or field under it.
    Text(text, color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp))
}

/** 单选标签组，每行四个 */
@Composable
private fun ComplaintChoices(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // chunked(4) lays out at most four chips per row. The seven reasons give rows of 4 and 3, and
    // the four target types fit in one row.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows have no weights, so each chip is as wide as its text and a row can be narrower than
        // the screen.
        options.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { option ->
                    val isSelected = option == selected
                    Text(
                        text = option,
                        color = if (isSelected) Color.White else Color(0xFF333333),
                        fontSize = 13.sp,
                        modifier = Modifier
                            .background(if (isSelected) Color(0xFF07C160) else Color.White, RoundedCornerShape(16.dp))
                            .border(1.dp, if (isSelected) Color(0xFF07C160) else Color(0xFFDDDDDD), RoundedCornerShape(16.dp))
                            .clickable { onSelect(option) }
                            .padding(horizontal = 14.dp, vertical = 7.dp)
                    )
                }
            }
        }
    }
}

/**
 * Shared by all three fields: a white fill in both states, a green border when focused and a light
 * grey border otherwise.
 */
@Composable
private fun complaintFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White,
    focusedBorderColor = Color(0xFF07C160),
    unfocusedBorderColor = Color(0xFFDDDDDD)
)
