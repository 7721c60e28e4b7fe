/*
 * A graphics-layer block that gives a card a shadow elevation of 8 pixels and an 8dp rounded
 * outline, so the shadow follows the rounded corners.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

private object CardShadowLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.shadowElevation = 8f
        graphicsLayer.shape = RoundedCornerShape(8.dp)
    }
}
