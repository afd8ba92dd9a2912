/*
 * Downloads the text at url through the repository's OkHttp client.
 */
package com.example.network

import android.util.Log
import okhttp3.Request

internal class DownloadM3UJob(private val url: String, private val repository: IPTVRepository) {
    suspend operator fun invoke(): String = try {
        // A failed status, an absent body or a thrown error each yields an empty string.
        repository.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body()?.string() ?: "" else "" }
    } catch (e: Throwable) {
        Log.e("IPTVRepository", "M3U download failed", e)
        ""
    }
}
