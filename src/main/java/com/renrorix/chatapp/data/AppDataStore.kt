/*
 * Constant names for the local preference store and its keys.
 */
package com.renrorix.chatapp.data

// 应用本地存储的键名
object AppDataStore {
    const val PREF_NAME = "chatapp_prefs"
    // 请求好友详情时是否携带 token
    const val KEY_RETURN_TO_TOKEN = "return_to_token"
}
