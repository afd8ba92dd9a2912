/*
 * Saves a playlist account and returns its id as an Int.
 */
package com.example.network

import com.example.database.PlaylistAccount

suspend fun IPTVRepository.saveAccount(account: PlaylistAccount): Int {
    // Only XTREAM URLs are trimmed and lose one trailing slash, so " host/ " becomes "host".
    val normalized = if (account.type == "XTREAM") {
        account.copy(serverUrl = account.serverUrl.trim().removeSuffix("/"))
    } else account
    
    // Runs before the insert.
    if (normalized.isActive) {
        dao.deactivateAllAccounts()
    }
    return dao.insertAccount(normalized).toInt()
}
