/*
 * Draws a row of three gender filter chips plus an age-filter control that opens a dialog. Every
 * piece of state is hoisted to the caller as a MutableState, so this composable only reads and
 * writes it. Tapping a chip records the selection, raises the loading flag and starts loadNearby.
 * When loadNearby calls back, the list is stored both in nearbyUsers and in NearbyCache, and the
 * flag is cleared.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import com.renrorix.chatapp.network.dto.NearbyUserDTO

import kotlinx.coroutines.CoroutineScope

/**
 * minAge, maxAge, lat and lng are only read here, at tap time, and passed on to loadNearby.
 */
@Composable
internal fun NearbyFilterChipsContent(
    selectedGender: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    minAge: androidx.compose.runtime.MutableState<String>,
    maxAge: androidx.compose.runtime.MutableState<String>,
    lat: androidx.compose.runtime.MutableState<Double>,
    lng: androidx.compose.runtime.MutableState<Double>,
    nearbyUsers: androidx.compose.runtime.MutableState<List<NearbyUserDTO>>,
    showFilterDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // A chip shows as selected only while selectedGender holds exactly its label string. For
        // the second and third chips, the value sent to loadNearby differs from that label.
        Row(verticalAlignment = Alignment.CenterVertically) {
            NearbyFilterChip(
                text = "\u5168\u90e8",
                selected = selectedGender.value == "\u5168\u90e8",
                onClick = {
                    selectedGender.value = "\u5168\u90e8"
                    loading.value = true
                    loadNearby(scope, "\u5168\u90e8", minAge.value, maxAge.value, lat.value, lng.value) { users ->
                        nearbyUsers.value = users
                        // lat and lng are read again when the callback runs, so the cache gets the
                        // coordinates current at completion, not necessarily those sent with the
                        // request.
                        NearbyCache.update(users, lat.value, lng.value)
                        // The loading flag is cleared only here, inside the callback, so it stays
                        // true until loadNearby delivers a result.
                        loading.value = false
                    }
                }
            )
            Spacer(Modifier.size(8.dp))
            NearbyFilterChip(
                text = "\u7537\u751f",
                selected = selectedGender.value == "\u7537\u751f",
                onClick = {
                    selectedGender.value = "\u7537\u751f"
                    loading.value = true
                    loadNearby(scope, "\u7537", minAge.value, maxAge.value, lat.value, lng.value) { users ->
                        nearbyUsers.value = users
                        NearbyCache.update(users, lat.value, lng.value)
                        loading.value = false
                    }
                }
            )
            Spacer(Modifier.size(8.dp))
            NearbyFilterChip(
                text = "\u5973\u751f",
                selected = selectedGender.value == "\u5973\u751f",
                onClick = {
                    selectedGender.value = "\u5973\u751f"
                    loading.value = true
                    loadNearby(scope, "\u5973", minAge.value, maxAge.value, lat.value, lng.value) { users ->
                        nearbyUsers.value = users
                        NearbyCache.update(users, lat.value, lng.value)
                        loading.value = false
                    }
                }
            )
        }
        // The whole icon-and-text group is one click target. It only sets showFilterDialog, and
        // whoever reads that flag shows the age dialog.
        Row(
            modifier = Modifier.clickable { showFilterDialog.value = true },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Color.Unspecified leaves the drawable's own colours untinted.
            Icon(
                painter = painterResource(R.drawable.ic_filter),
                contentDescription = "\u7b5b\u9009",
                tint = Color.Unspecified,
                modifier = Modifier.size(16.dp)
            )
            // The leading 0xFF alpha byte makes this ARGB text colour fully opaque.
            Text(
                "\u5e74\u9f84\u7b5b\u9009",
                modifier = Modifier.padding(start = 4.dp),
                color = Color(0xFF07C160),
                fontSize = 13.sp
            )
        }
    }
}
