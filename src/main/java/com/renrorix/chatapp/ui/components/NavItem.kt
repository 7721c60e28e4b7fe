/*
 * Declares a closed set of four navigation destinations, each pairing a route string with a
 * display label and a drawable icon resource.
 */
package com.renrorix.chatapp.ui.components

import com.renrorix.chatapp.R

sealed class NavItem(
    val route: String,
    val label: String,
    val iconRes: Int
) {
    object Home : NavItem("home", "消息", R.drawable.ic_home)
    object Profile : NavItem("profile", "我", R.drawable.ic_profile)
    object Contacts : NavItem("contacts", "通讯录", R.drawable.ic_contacts)
    object Discover : NavItem("discover", "社区", R.drawable.ic_discover)
}
