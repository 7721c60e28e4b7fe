/*
 * Holds a shared tab-selection state and, when invoked, sets it to the discover tab.
 */
package com.renrorix.chatapp

import androidx.compose.runtime.MutableState

class ResetTabToDiscover(
    private val currentTabState: MutableState<String>
) {
    suspend operator fun invoke() {
        currentTabState.value = "discover"
    }
}
