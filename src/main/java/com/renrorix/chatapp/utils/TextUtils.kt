/*
 * Returns a new list sorted by the key under a Chinese-locale Collator and leaves the input list
 * as it is.
 */
package com.renrorix.chatapp.utils

import java.text.Collator
import java.util.Locale

/**
 * 文本工具
 */
object TextUtils {
    /**
     * 按名称排序（中文按拼音顺序，英文不区分大小写）
     */
    fun <T> sortByName(list: List<T>, key: (T) -> String): List<T> {
        val collator = Collator.getInstance(Locale.CHINA)
        return list.sortedWith { a, b -> collator.compare(key(a), key(b)) }
    }
}
