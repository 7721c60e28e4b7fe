/*
 * Edits one profile field of the current user, chosen by fieldType: name, signature, gender, age
 * (also under birthday) or region. Local state is seeded from currentUser once. save checks that
 * state for the chosen field and sends one updateProfile call carrying only that field. On success
 * it stores the returned user in currentUser, also updates the session name for name edits, and
 * goes back. Region is picked through three nested dropdowns over a fixed province, city and
 * district table, where choosing a higher level resets the levels below it. Check failures and
 * server errors both appear under the form.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/** 省 → 市 → 区（地区手动选择用） */
private val regionTable: Map<String, Map<String, List<String>>> = linkedMapOf(
    "北京市" to linkedMapOf("北京市" to listOf("东城区", "西城区", "朝阳区", "海淀区", "丰台区", "石景山区", "通州区", "昌平区", "大兴区", "顺义区")),
    "上海市" to linkedMapOf("上海市" to listOf("黄浦区", "徐汇区", "长宁区", "静安区", "普陀区", "虹口区", "杨浦区", "浦东新区", "闵行区", "宝山区")),
    "天津市" to linkedMapOf("天津市" to listOf("和平区", "河东区", "河西区", "南开区", "河北区", "红桥区", "滨海新区")),
    "重庆市" to linkedMapOf("重庆市" to listOf("渝中区", "江北区", "南岸区", "沙坪坝区", "九龙坡区", "渝北区", "巴南区")),
    "广东省" to linkedMapOf(
        "广州市" to listOf("越秀区", "海珠区", "荔湾区", "天河区", "白云区", "黄埔区", "番禺区"),
        "深圳市" to listOf("福田区", "罗湖区", "南山区", "宝安区", "龙岗区", "盐田区", "龙华区")
    ),
    "浙江省" to linkedMapOf(
        "杭州市" to listOf("上城区", "拱墅区", "西湖区", "滨江区", "萧山区", "余杭区"),
        "宁波市" to listOf("海曙区", "江北区", "北仑区", "镇海区", "鄞州区")
    ),
    "江苏省" to linkedMapOf(
        "南京市" to listOf("玄武区", "秦淮区", "建邺区", "鼓楼区", "栖霞区", "江宁区"),
        "苏州市" to listOf("姑苏区", "虎丘区", "吴中区", "相城区", "吴江区")
    ),
    "四川省" to linkedMapOf("成都市" to listOf("锦江区", "青羊区", "金牛区", "武侯区", "成华区", "双流区")),
    "湖北省" to linkedMapOf("武汉市" to listOf("江岸区", "江汉区", "硚口区", "汉阳区", "武昌区", "洪山区"))
)

/** 编辑单个资料字段：name / signature / gender / birthday（年龄）/ region */
@Composable
fun EditFieldScreen(
    fieldType: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read again on each composition, but the remembered states below take their start values from
    // it only on first composition.
    val user = currentUser.value
    val title = when (fieldType) {
        "name" -> "修改昵称"
        "signature" -> "个性签名"
        "gender" -> "性别"
        "birthday", "age" -> "年龄"
        "region" -> "地区"
        else -> "编辑资料"
    }
    // Age starts empty when the stored age is 0 or less, so the field shows its label rather than
    // 0.
    val text = remember {
        mutableStateOf(
            when (fieldType) {
                "name" -> user.name
                "signature" -> user.signature
                "birthday", "age" -> if (user.age > 0) user.age.toString() else ""
                else -> ""
            }
        )
    }
    val gender = remember { mutableStateOf(user.gender) }
    // A stored region such as 广东省 深圳市 南山区 splits into three parts, and repeated spaces produce no
    // empty parts.
    val regionParts = user.region.split(" ").filter { it.isNotBlank() }
    // The province is kept only if it is a key of regionTable. The city and district are taken as
    // stored, without checking the table.
    val selectedProvince = remember { mutableStateOf(regionParts.getOrNull(0)?.takeIf { it in regionTable } ?: "") }
    val selectedCity = remember { mutableStateOf(regionParts.getOrNull(1) ?: "") }
    val selectedDistrict = remember { mutableStateOf(regionParts.getOrNull(2) ?: "") }
    // Expansion flags for the three dropdowns. Choosing a province or city closes its own menu,
    // and choosing a district closes all three.
    val provinceExpanded = remember { mutableStateOf(false) }
    val cityExpanded = remember { mutableStateOf(false) }
    val districtExpanded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }

    // The saving flag prevents a second request while one is running.
    fun save() {
        if (saving.value) return
        error.value = ""
        // The trimmed text is both checked and sent, so leading and trailing spaces never reach
        // the server.
        val value = text.value.trim()
        // 各字段的校验：昵称不能为空、年龄为 1~120 的整数、地区须选到区县
        when (fieldType) {
            "name" -> if (value.isEmpty()) { error.value = "昵称不能为空"; return } else if (value.length > 20) { error.value = "昵称不能超过20个字"; return }
            "signature" -> if (value.length > 50) { error.value = "个性签名不能超过50个字"; return }
            "gender" -> if (gender.value != "男" && gender.value != "女") { error.value = "请选择性别"; return }
            "birthday", "age" -> {
                // Non-numeric text gives null and is refused. The input filter still lets the
                // field hold 0 or 121 to 999, and those values fail here.
                val age = value.toIntOrNull()
                if (age == null || age < 1 || age > 120) { error.value = "请输入有效的年龄（1-120）"; return }
            }
            "region" -> if (selectedProvince.value.isEmpty() || selectedCity.value.isEmpty() || selectedDistrict.value.isEmpty()) {
                // All three levels must be chosen, so a province alone, or a province plus a city,
                // is refused.
                error.value = "请选择完整的地区"; return
            }
        }
        // Only the chosen field is sent. Age can use toInt because the check above passed. Region
        // is joined with single spaces, the same separator that is split on load.
        saving.value = true
        scope.launch {
            val r = when (fieldType) {
                "name" -> UserRepository.updateProfile(name = value)
                "signature" -> UserRepository.updateProfile(signature = value)
                "gender" -> UserRepository.updateProfile(gender = gender.value)
                "birthday", "age" -> UserRepository.updateProfile(age = value.toInt())
                "region" -> UserRepository.updateProfile(region = "${selectedProvince.value} ${selectedCity.value} ${selectedDistrict.value}")
                else -> Result.Error("不支持的字段")
            }
            // Cleared before the result is handled, so the save button comes back even after an
            // error.
            saving.value = false
            when (r) {
                is Result.Success -> {
                    // The returned user replaces the shared currentUser, so anything reading it
                    // sees the new value. For name edits, the name is also written to the session.
                    currentUser.value = r.data
                    if (fieldType == "name") SessionManager.setName(r.data.name)
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                    onBack()
                }
                is Result.Error -> error.value = r.message
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                    Text(text = title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    if (saving.value) {
                        CircularProgressIndicator(modifier = Modifier.padding(end = 16.dp).size(20.dp), color = Color(0xFF07C160))
                    } else {
                        TextButton(onClick = { save() }) { Text("保存", color = Color(0xFF07C160)) }
                    }
                }
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    when (fieldType) {
                        "gender" -> listOf("男", "女").forEach { g ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { gender.value = g },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The row and the radio button set the same value, and the gender
                                // is only sent when the user saves.
                                RadioButton(selected = gender.value == g, onClick = { gender.value = g })
                                Text(g, fontSize = 16.sp)
                            }
                        }
                        "region" -> {
                            RegionDropdown("省份", selectedProvince.value, provinceExpanded) {
                                regionTable.keys.forEach { p ->
                                    RegionMenuRow(p) {
                                        // Picking a province fills in its city when it has exactly
                                        // one, as with 北京市 → 北京市. With two or more cities, e.g.
                                        // 广东省, the city is cleared. The district is always
                                        // cleared.
                                        selectedProvince.value = p
                                        // 只有一个市时直接选中（直辖市）
                                        selectedCity.value = regionTable[p]?.keys?.singleOrNull() ?: ""
                                        selectedDistrict.value = ""
                                        provinceExpanded.value = false
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // Lists the cities of the chosen province. When no valid province is
                            // chosen, the menu is empty.
                            RegionDropdown("城市", selectedCity.value, cityExpanded) {
                                regionTable[selectedProvince.value]?.keys?.forEach { c ->
                                    RegionMenuRow(c) {
                                        // Changing the city clears the district, because the old
                                        // district may not belong to the new city.
                                        selectedCity.value = c
                                        selectedDistrict.value = ""
                                        cityExpanded.value = false
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // Empty when the province or city is unset or not found in the table.
                            val districts = regionTable[selectedProvince.value]?.get(selectedCity.value) ?: emptyList()
                            RegionDropdown("区县", selectedDistrict.value, districtExpanded) {
                                // All three expansion flags are passed in, so choosing a district
                                // can collapse every menu.
                                RegionEditColumn(districts, 6, 44, selectedDistrict, districtExpanded, provinceExpanded, cityExpanded)
                            }
                        }
                        else -> {
                            val isAge = fieldType == "birthday" || fieldType == "age"
                            // For age, non-digits are dropped and at most three digits are kept,
                            // e.g. 1a2b3c4 becomes 123. Any edit clears the current error. Only
                            // the signature field may span several lines.
                            OutlinedTextField(
                                value = text.value,
                                onValueChange = {
                                    text.value = if (isAge) it.filter { c -> c.isDigit() }.take(3) else it
                                    error.value = ""
                                },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = fieldType != "signature",
                                label = { Text(title) },
                                keyboardOptions = if (isAge) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default
                            )
                        }
                    }
                    // Shows the check message or the server's error text from the last save.
                    if (error.value.isNotEmpty()) {
                        Text(text = error.value, color = Color.Red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
        }
    }
}

/** 地区下拉框：显示当前值，点击在下方展开 menuContent（内嵌展开，区县列表是 LazyColumn） */
@Composable
private fun RegionDropdown(label: String, value: String, expanded: MutableState<Boolean>, menuContent: @Composable () -> Unit) {
    // Tapping the header toggles the flag. The menu content is composed inline, and only while
    // expanded, so it pushes the fields below it down.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF7F8FA), RoundedCornerShape(8.dp))
                .clickable { expanded.value = !expanded.value }
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label, color = Color(0xFF666666), fontSize = 14.sp)
            // An empty value shows 请选择 in grey.
            Text(value.ifEmpty { "请选择" }, color = if (value.isEmpty()) Color(0xFF999999) else Color(0xFF1A1A1A), fontSize = 14.sp)
        }
        if (expanded.value) {
            Column(modifier = Modifier.fillMaxWidth()) { menuContent() }
        }
    }
}

@Composable
private fun RegionMenuRow(name: String, onClick: () -> Unit) {
    // The whole row width is clickable, not just the text.
    Text(
        text = name,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        fontSize = 15.sp
    )
}

/** 区县列表的一行：选中后写入 selectedDistrict 并收起三个下拉框 */
@Composable
internal fun RegionEditItem(
    districts: List<String>,
    index: Int,
    selectedDistrict: MutableState<String>,
    districtExpanded: MutableState<Boolean>,
    provinceExpanded: MutableState<Boolean>,
    cityExpanded: MutableState<Boolean>
) {
    // index must be a valid position in districts, since it is read without a bounds check.
    val name = districts[index]
    Text(
        text = name,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable {
                // Stores the pick, then closes all three dropdowns.
                selectedDistrict.value = name
                districtExpanded.value = false
                provinceExpanded.value = false
                cityExpanded.value = false
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = if (name == selectedDistrict.value) Color(0xFF07C160) else Color(0xFF1A1A1A),
        fontSize = 15.sp
    )
}

/** 列表高度：最多 maxRows 行，每行 rowHeight，再加上下 4 的内边距 */
internal fun calcListHeightPx(maxRows: Int, rowHeight: Int, count: Int): Int =
    minOf(maxRows, count.coerceAtLeast(1)) * rowHeight + 8
