/*
 * Animates three bars in a 20dp box. Each bar's height pulses between 30% and 100% of 18dp, and
 * each bar is offset in time so they move out of step. A single infinite transition drives all
 * three bars. The caller only picks the color and decides when the animation is shown.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 语音播放中的声波动画（三根高低起伏的竖条）
@Composable
fun VoiceWaveAnimation(color: Color) {
    val transition = rememberInfiniteTransition(label = "voiceWave")
    Row(
        modifier = Modifier.size(20.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Bar i uses a 400ms tween delayed by i×120ms, i.e. 0, 120 and 240ms. Reverse makes each
        // bar bounce between 0.3 and 1 instead of jumping back.
        repeat(3) { index ->
            val fraction by transition.animateFloat(
                initialValue = 0.3f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(400, delayMillis = index * 120), RepeatMode.Reverse),
                label = "bar$index"
            )
            // Height is 18dp times the animated fraction, so it ranges from 5.4dp to 18dp and
            // stays within the 20dp row.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height((18 * fraction).dp)
                    .background(color, RoundedCornerShape(2.dp))
            )
        }
    }
}
