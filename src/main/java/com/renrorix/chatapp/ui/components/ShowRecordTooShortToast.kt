/*
 * Shows a short toast telling the user the recording was too short.
 */
package com.renrorix.chatapp.ui.components

import android.content.Context
import android.widget.Toast

internal suspend fun showRecordTooShortToast(context: Context) {
    Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT).show()
}
