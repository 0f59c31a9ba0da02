package com.welvitra.come.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import admin.LogBuffer
import app.admin.AdminHttpServer
import fi.iki.elonen.NanoHTTPD

/** Keeps the debug admin server running on port 8080 while the service lives. */
class HttpServerService : Service() {
    var server: AdminHttpServer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand runs on every start request, and the null check keeps a second server
        // from being created for port 8080.
        if (server == null) {
            server = AdminHttpServer(this).also {
                // The true argument runs NanoHTTPD's threads as daemon threads.
                it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
                LogBuffer.info("HttpServer", "admin server started on port 8080")
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // The reference is cleared after stopping, so a later start creates a new server.
        server?.stop()
        server = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
