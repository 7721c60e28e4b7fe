/*
 * Acts as the flow collector for scroll-in-progress flags, where a true value hides the keyboard
 * and a false one does nothing.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.flow.FlowCollector

// Hides the soft keyboard whenever a scroll starts.
internal class KeyboardHideCollector(
                                private val keyboardController: SoftwareKeyboardController?
                            ) : FlowCollector<Boolean> {
                                override suspend fun emit(value: Boolean) {
                                    // A false value arrives when scrolling stops, and the keyboard
                                    // is not shown again here.
                                    if (value) {
                                        // When the controller is null, this call does nothing.
                                        keyboardController?.hide()
                                    }
                                }
                            }
