/*
 * Draws the trailing controls of a confirm-password field: a clear button, then a button that
 * flips the visibility flag. Both buttons write straight into the caller's MutableState objects,
 * so the owning field recomposes from them. No state is held here.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
internal fun ConfirmPasswordTrailingIcons(
    confirmPassword: MutableState<String>,
    confirmPasswordVisible: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // This is checked on each recomposition, so the clear button disappears as soon as the
        // text becomes empty.
        if (confirmPassword.value.isNotEmpty()) {
            IconButton(onClick = { confirmPassword.value = "" }) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
        IconButton(onClick = { confirmPasswordVisible.value = !confirmPasswordVisible.value }) {
            ConfirmPasswordVisibilityIcon(confirmPasswordVisible)
        }
    }
}

@Composable
private fun ConfirmPasswordVisibilityIcon(confirmPasswordVisible: MutableState<Boolean>) {
    // The open-eye icon shows while the text is visible, and the crossed-out icon shows while it
    // is hidden.
    Icon(
        imageVector = if (confirmPasswordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = null
    )
}
