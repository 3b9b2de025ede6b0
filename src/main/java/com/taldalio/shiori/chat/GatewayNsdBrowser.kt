/*
 * Looks for a gateway on the local network with DNS-SD, browsing for the _shiori-gw._tcp. type and
 * resolving each service it finds. The first resolved host and port go to the callback. A failed
 * start, or the 6-second timer, reports null instead. finish is the only exit point. It is posted
 * to the main looper, so searching, listener and completion change on that thread and only the
 * first outcome is delivered.
 */
package com.taldalio.shiori.chat

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GatewayNsdBrowser(private val ctx: Context) {
    var searching by mutableStateOf(false)
        private set
    var statusText by mutableStateOf("")
        private set

    private var listener: NsdManager.DiscoveryListener? = null
    private var completion: ((Pair<String, Int>?) -> Unit)? = null

    fun discover(done: (Pair<String, Int>?) -> Unit) {
        // A second call during a search is ignored, and its callback is never invoked.
        if (searching) return
        searching = true
        statusText = "同じWi-Fi上のMacを探しています…"
        completion = done

        val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceFound(service: NsdServiceInfo) {
                nsd.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {}
                    override fun onServiceResolved(si: NsdServiceInfo) {
                        // A resolved service without an address is skipped, and discovery keeps
                        // running.
                        val host = si.host?.hostAddress ?: return
                        finish(nsd, host to si.port)
                    }
                })
            }
            override fun onServiceLost(service: NsdServiceInfo) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                finish(nsd, null)
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        listener = l
        nsd.discoverServices("_shiori-gw._tcp.", NsdManager.PROTOCOL_DNS_SD, l)

        // Scan timeout: give up after 6 seconds, unless this search has already ended.
        Handler(Looper.getMainLooper()).postDelayed({ if (listener === l) finish(nsd, null) }, 6000)
    }

    private fun finish(nsd: NsdManager, result: Pair<String, Int>?) {
        Handler(Looper.getMainLooper()).post {
            // Later outcomes, such as other resolutions or the timeout, arrive after searching is
            // false and return here. So done runs at most once per search.
            if (!searching) return@post
            searching = false
            // Stopping can throw, for example after a failed start, so the error is discarded.
            listener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
            listener = null
            statusText = if (result != null) "見つかりました: ${result.first}"
                         else "見つかりませんでした(Macのしおりが起動しているか確認してください)"
            completion?.invoke(result)
            completion = null
        }
    }
}
