/*
 * Draws the label of a permission retry button, choosing between a go-to-settings prompt and a
 * grant-again prompt.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class PermissionTextButtonContent(
    private val needGoToSettings: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading needGoToSettings.value inside composition makes the label recompose as soon as
        // that flag flips.
        Text(
            text = if (needGoToSettings.value) "前往设置开启定位" else "再次授权",
            color = Color(0xFF07C160)
        )
    }
}
