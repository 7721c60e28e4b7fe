/*
 * Draws a district list as a fixed-height column that scrolls when its rows overflow; the height
 * comes from calcListHeightPx using maxRows, rowHeight and the district count.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun
    RegionEditColumn(
    districts: List<String>,
    maxRows: Int,
    rowHeight: Int,
    selectedDistrict: MutableState<String>,
    districtExpanded: MutableState<Boolean>,
    provinceExpanded: MutableState<Boolean>,
    cityExpanded: MutableState<Boolean>
) {
    // 按行数计算列表高度，数值直接作为 Dp 使用
    val totalHeightDp = calcListHeightPx(maxRows, rowHeight, districts.size).dp

    // 列表内容（固定高度，超出可滚动）
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .height(totalHeightDp)
            .padding(vertical = 4.dp)
    ) {
        // One row per district, keyed by position; each RegionEditItem gets the whole list, its
        // index and the same four MutableState holders, so every row shares one selection and
        // expanded state.
        items(districts.size) { index ->
            RegionEditItem(
                districts = districts,
                index = index,
                selectedDistrict = selectedDistrict,
                districtExpanded = districtExpanded,
                provinceExpanded = provinceExpanded,
                cityExpanded = cityExpanded
            )
        }
    }
}
