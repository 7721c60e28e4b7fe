/*
 * Marks a message as recalled in the local message database through one process-wide instance. The
 * instance is created lazily and wraps the shared LocalMessageRepository.
 */
package com.renrorix.chatapp.data

import android.content.Context
import com.renrorix.chatapp.data.local.LocalMessageRepository

// 撤回处理：服务器撤回成功后，在本地把消息标记为已撤回
class RecallManager private constructor(context: Context) {

    private val localRepo = LocalMessageRepository.getInstance(context)

    suspend fun handleRecall(messageId: String) {
        localRepo.updateMessageRecalled(messageId, true)
    }

    companion object {
        @Volatile
        private var INSTANCE: RecallManager? = null

        fun getInstance(context: Context): RecallManager =
            INSTANCE ?: synchronized(this) {
                // Holding the application context means the singleton does not keep an Activity
                // alive.
                INSTANCE ?: RecallManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}
