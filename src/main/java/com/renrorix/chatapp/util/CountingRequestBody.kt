/*
 * Wraps another RequestBody so the bytes written during upload pass through a CountingSink that
 * reports progress; type and length come from the wrapped body.
 */
package com.renrorix.chatapp.util

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.buffer

/**
 * 带进度回调的 RequestBody 包装器。
 * 用于文件上传时报告上传进度。
 *
 * @param delegate 原始文件 RequestBody
 * @param onProgress 进度回调，参数为 0.0~1.0
 */
class CountingRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Float) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // A new CountingSink is made on each writeTo, so every write counts from zero; a
        // non-positive length means no progress is reported.
        val countingSink = CountingSink(sink, contentLength(), onProgress)
        val countingBuffered = countingSink.buffer()
        delegate.writeTo(countingBuffered)
        // Pushes bytes still buffered here through the counting sink; without it the tail would be
        // neither written nor counted.
        countingBuffered.flush()
    }
}
