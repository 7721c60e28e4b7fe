/*
 * Draws one full-width tappable row inside a Column, with a fixed label on the left and an icon
 * from ic_arrow_right on the right; tapping anywhere in the row calls the supplied callback.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R

@Composable
internal fun ColumnScope.ComplaintRow(onComplaint: () -> Unit) {
    // clickable comes before padding, so the 16dp padding lies inside the touch area and the whole
    // padded row responds to taps; SpaceBetween pushes the label and icon to opposite edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onComplaint)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "投诉举报", color = Color(0xFF333333), fontSize = 15.sp)
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = "投诉举报",
            tint = Color(0xFF999999),
            modifier = Modifier.size(16.dp)
        )
    }
}
