/*
 * Sends the complaint form through UserRepository and writes the result back into the screen's
 * states: on success it opens the success dialog and resets the form, on error it stores the
 * message.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

/** 提交举报 */
suspend fun submitComplaint(
    selectedCategoryState: MutableState<String>,
    selectedTargetTypeState: MutableState<String>,
    targetIdState: MutableState<TextFieldValue>,
    descriptionState: MutableState<TextFieldValue>,
    contactState: MutableState<TextFieldValue>,
    submittingState: MutableState<Boolean>,
    showSuccessDialogState: MutableState<Boolean>,
    errorMsgState: MutableState<String>
) {
    // Blank target ID and contact are sent as null, the description is trimmed, and the last
    // argument is always null.
    val result = UserRepository.createComplaint(
        selectedCategoryState.value,
        selectedTargetTypeState.value,
        targetIdState.value.text.ifBlank { null },
        descriptionState.value.text.trim(),
        contactState.value.text.ifBlank { null },
        null
    )
    // Cleared before branching, so the submitting flag drops on success and error alike.
    submittingState.value = false
    when (result) {
        is Result.Success -> {
            showSuccessDialogState.value = true
            // 清空表单
            selectedCategoryState.value = ""
            descriptionState.value = TextFieldValue("")
            targetIdState.value = TextFieldValue("")
            contactState.value = TextFieldValue("")
        }
        is Result.Error -> {
            errorMsgState.value = result.message
        }
    }
}
