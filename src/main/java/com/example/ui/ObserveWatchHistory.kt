/*
 * Copies each watch-history emission into state; a null account returns at once.
 */
package com.example.ui

import com.example.database.PlaylistAccount

internal suspend fun IPTVViewModel.observeWatchHistory(acc: PlaylistAccount?) {
    acc?.let { repository.getWatchHistoryFlow(it.id).collect { list -> _watchHistory.value = list } }
}
