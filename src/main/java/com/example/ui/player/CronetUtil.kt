/*
 * Chooses the HTTP stack for Media3 playback. init tries to build a Cronet engine and keeps it.
 * dataSourceFactory then returns a Cronet-backed factory, or, when there is no engine, a default
 * HTTP factory that follows redirects across protocols.
 */
package com.example.ui.player

import android.content.Context
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import org.chromium.net.CronetEngine
import java.util.concurrent.Executors

object CronetUtil {
    private var engine: CronetEngine? = null

    fun init(context: Context) {
        // An engine that was built is reused; a failed build leaves null, so a later init tries
        // again.
        if (engine != null) return
        engine = try {
            CronetEngine.Builder(context.applicationContext).build()
        } catch (e: Throwable) {
            Log.w("CronetUtil", "No Cronet provider, using DefaultHttpDataSource", e)
            null
        }
    }

    /** Cronet's data source when an engine was built, else DefaultHttpDataSource. */
    fun dataSourceFactory(): DataSource.Factory =
        engine?.let { CronetDataSource.Factory(it, Executors.newSingleThreadExecutor()) }
            ?: DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
}
