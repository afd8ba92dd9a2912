/*
 * Copies each blocked-items emission into state and refreshes contents; a null account returns at
 * once.
 */
package com.example.ui

import com.example.database.PlaylistAccount

internal suspend fun IPTVViewModel.observeBlockedItems(acc: PlaylistAccount?) {
    acc?.let { repository.getBlockedItemsFlow(it.id).collect { list -> _blockedItems.value = list; refreshContents() } }
}
