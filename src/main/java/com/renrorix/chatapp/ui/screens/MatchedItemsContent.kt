package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renrorix.chatapp.network.dto.FriendDTO

internal class MatchedItemsContent(
    private val items: List<FriendDTO>,
    private val onContactClick: (Any) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items. The remark comes from the DTO, passed next to the
        // domain object converted on each recomposition.
        val dto = items[index]
        val domain = dto.toDomain()
        ContactItem(
            domain,
            dto.remark,
            onContactClick
        )
    }
}
