/*
 * Removes the given global-layout listener from the view's ViewTreeObserver when the owning
 * Compose DisposableEffect is disposed.
 */
package com.renrorix.chatapp.ui.screens

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

class GroupMessageObserverDisposable(
    private val view: View,
    private val observer: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(observer)
    }
}
