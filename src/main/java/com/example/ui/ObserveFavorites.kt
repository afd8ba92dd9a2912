/*
 * Copies each favorites emission into state; a null account returns at once.
 */
package com.example.ui

import com.example.database.PlaylistAccount

internal suspend fun IPTVViewModel.observeFavorites(acc: PlaylistAccount?) {
    acc?.let { repository.getFavoritesFlow(it.id).collect { list -> _favorites.value = list } }
}
