package com.renrorix.chatapp.ui.screens

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

// Removes the global layout listener from the view when the effect is disposed
class ViewObserverDisposable(
    private val view: View,
    private val observer: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    /**
     * Without this removal the listener stays registered and keeps firing after the effect is
     * disposed.
     */
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(observer)
    }
}
