/*
 * Clears InputPanelManager.excludedRect when the disposable effect that returned this result
 * leaves composition.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.renrorix.chatapp.util.InputPanelManager

internal class ClearExcludedRectOnDispose : DisposableEffectResult {
    override fun dispose() { InputPanelManager.excludedRect = null }
}
