/*
 * Runs until its coroutine is cancelled, watching a list's scroll flag and hiding the keyboard.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun hideKeyboardWhileScrolling(
                matchedListState: LazyListState,
                keyboardController: SoftwareKeyboardController?
            ) {
                // Only changes of the flag reach the collector, so true arrives once as each
                // scroll begins.
                snapshotFlow { matchedListState.isScrollInProgress }
                    .distinctUntilChanged()
                    .collect(KeyboardHideCollector(keyboardController))
            }
