/*
 * Copies the response body from url into file through the repository's OkHttp client.
 */
package com.example.network

import android.util.Log
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

internal class DownloadToFileJob(private val url: String, private val repository: IPTVRepository, private val file: File) {
    suspend operator fun invoke(): Boolean = try {
        // use closes the response, and the copy opens file with FileOutputStream, which replaces
        // its earlier contents.
        repository.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return@use false
            // A successful response without a body still counts as success.
            response.body()?.byteStream()?.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            true
        }
    } catch (e: Throwable) {
        // Errors from the request or the copy are logged and reported as false.
        Log.e("IPTVRepository", "Failed to download $url", e)
        false
    }
}
