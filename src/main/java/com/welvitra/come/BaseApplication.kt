package com.welvitra.come

import android.app.Application
import app.offline.OfflineManager
import app.stores.AppStores

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppStores.init(this)
        OfflineManager.init(this)
    }
}
