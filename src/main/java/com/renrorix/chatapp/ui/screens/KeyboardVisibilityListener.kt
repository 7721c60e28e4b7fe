/*
 * On each global layout pass, decides whether the soft keyboard is shown by comparing the visible
 * window frame with the root view height, and writes the result into shared Compose state.
 */
package com.renrorix.chatapp.ui.screens

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.MutableState

class KeyboardVisibilityListener : ViewTreeObserver.OnGlobalLayoutListener {
  internal val view: View

  internal val keyboardVisible: MutableState<Boolean>

  internal constructor(view: View, keyboardVisible: MutableState<Boolean>) {
    this.view = view
    this.keyboardVisible = keyboardVisible
  }

  public override fun onGlobalLayout() {
    val rect = Rect()
    view.getWindowVisibleDisplayFrame(rect)
    val rootHeight = view.rootView.height
    // Height hidden below the visible frame: a 2000 px root with a visible bottom of 1400 gives
    // 600, which is above 300, so the keyboard counts as shown.
    val heightDiff = rootHeight - rect.bottom
    // The keyboard counts as shown once it covers more than 15% of the root view.
    val isKeyboardDisplayed = heightDiff > rootHeight * 0.15
    keyboardVisible.value = isKeyboardDisplayed
  }
}
