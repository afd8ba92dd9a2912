package com.example

import android.app.Application
import androidx.work.Configuration

/** WorkManager initialises on first use from this configuration. */
class IPTVApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
