/*
 * Counts the bytes passing to the wrapped sink and reports throttled fractional progress against a
 * known total.
 */
package com.renrorix.chatapp.util

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

/**
 * 包装 BufferedSink 并统计已写入字节数，通过回调报告进度。
 */
class CountingSink(
    delegate: BufferedSink,
    private val contentLength: Long,
    private val onProgress: (Float) -> Unit
) : ForwardingSink(delegate) {

    private var bytesWritten = 0L
    private var lastProgress = 0f
    private var lastUpdateTime = 0L

    override fun write(source: Buffer, byteCount: Long) {
        // Writes to the delegate first, so a failed write throws before the count grows.
        super.write(source, byteCount)
        bytesWritten += byteCount
        if (contentLength > 0) {
            val progress = bytesWritten.toFloat() / contentLength.toFloat()
            // 限制更新频率：每 1% 或每 100ms 更新一次
            val now = System.currentTimeMillis()
            // Reports when progress rose by at least 0.01 or 100 ms passed; lastUpdateTime starts
            // at 0, so the first write always reports. With 1,000,000 bytes in 8192-byte writes,
            // each adds about 0.0082, so by size alone every second write reports.
            if (progress - lastProgress >= 0.01f || now - lastUpdateTime >= 100) {
                lastProgress = progress
                lastUpdateTime = now
                onProgress(progress)
            }
        }
    }
}
