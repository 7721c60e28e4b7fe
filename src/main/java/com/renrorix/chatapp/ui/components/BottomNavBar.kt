/*
 * Renders a stateless four-tab bottom bar. The caller owns the selected tab and every unread
 * count. Each tab shows at most one count as a badge, and each click is reported back: Home goes
 * to onHomeClick and the other tabs go to onTabSelected with their route.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * 底部导航栏：消息、通讯录、社区、我，各自带未读角标。
 * 点击「消息」走 onHomeClick（在首页时滚动到顶部），其余标签走 onTabSelected。
 */
@Composable
fun BottomNavBar(
    currentTab: String,
    onTabSelected: (String) -> Unit,
    totalUnreadMessages: Int,
    unreadFriendRequests: Int,
    unreadServiceMessages: Int,
    onHomeClick: () -> Unit
) {
    // The order of this list is the left-to-right order of the tabs on screen.
    val tabs = listOf(NavItem.Home, NavItem.Contacts, NavItem.Discover, NavItem.Profile)
    // The indicator is transparent, so the active tab is marked only by the green icon and text
    // colors.
    NavigationBar(containerColor = Color(0xFFF7F7F7)) {
        // Discover falls into the else branch and so never has a badge. A count of zero or less
        // shows no badge, and any count above 99 is capped in the text, e.g. 150 shows "99+" while
        // 99 shows "99".
        tabs.forEach { item ->
            val badge = when (item) {
                NavItem.Home -> totalUnreadMessages
                NavItem.Contacts -> unreadFriendRequests
                NavItem.Profile -> unreadServiceMessages
                else -> 0
            }
            // Selection compares currentTab with item.route, so the caller must pass the same
            // route strings that NavItem defines.
            NavigationBarItem(
                selected = currentTab == item.route,
                onClick = { if (item == NavItem.Home) onHomeClick() else onTabSelected(item.route) },
                icon = {
                    BadgedBox(badge = {
                        if (badge > 0) Badge { Text(if (badge > 99) "99+" else badge.toString()) }
                    }) {
                        Icon(painterResource(item.iconRes), contentDescription = item.label)
                    }
                },
                label = { Text(item.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFF07C160),
                    selectedTextColor = Color(0xFF07C160),
                    unselectedIconColor = Color(0xFF888888),
                    unselectedTextColor = Color(0xFF888888),
                    indicatorColor = Color.Transparent
                )
            )
        }
    }
}
