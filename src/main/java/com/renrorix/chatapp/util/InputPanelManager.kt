/*
 * Process-wide link between screens and the input bar: dismiss() emits on dismissSignal, and the
 * one-slot buffer lets tryEmit return at once; a signal sent while one is still buffered is
 * dropped.
 */
package com.renrorix.chatapp.util

import android.graphics.Rect
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 输入面板协调：dismissSignal 通知输入栏收起表情/更多面板；
 * excludedRect 为输入栏在窗口中的区域（点击该区域外时才收起）。
 */
object InputPanelManager {
    private val _dismissSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val dismissSignal: SharedFlow<Unit> = _dismissSignal

    @Volatile
    var excludedRect: Rect? = null

    /** 发出收起面板信号 */
    fun dismiss() {
        _dismissSignal.tryEmit(Unit)
    }
}
