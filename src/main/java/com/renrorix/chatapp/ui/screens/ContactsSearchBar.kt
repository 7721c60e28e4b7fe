/*
 * Shows a rounded, single-line search field with a search icon and a placeholder. The field keeps
 * no state of its own: the caller supplies searchQuery and gets every edit through
 * onSearchQueryChange. Any matching of the query against contacts happens outside this function.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 联系人搜索栏：按昵称、ID、手机号搜索好友
 */
@Composable
fun ContactsSearchBar(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit
) {
    // The text comes only from searchQuery, so if the caller does not write each change back into
    // it, typed characters will not appear.
    OutlinedTextField(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        placeholder = { Text("搜索昵称/ID/手机号", fontSize = 14.sp, color = Color(0xFF999999)) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = "搜索", tint = Color(0xFF999999)) },
        singleLine = true,
        shape = RoundedCornerShape(20.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Color(0xFF07C160),
            unfocusedBorderColor = Color(0xFFE0E0E0),
            focusedContainerColor = Color(0xFFF5F5F5),
            unfocusedContainerColor = Color(0xFFF5F5F5)
        )
    )
}
