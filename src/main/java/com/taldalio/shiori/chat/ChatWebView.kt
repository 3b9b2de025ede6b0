package com.taldalio.shiori.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Returns early if a shiori handler already exists, so running the script both at document start
 * and at page start keeps the first object. String(m) means the bridge always receives a string.
 */
private const val SHIM_JS = """
(function() {
  if (window.webkit && window.webkit.messageHandlers &&
      window.webkit.messageHandlers.shiori) return;
  window.webkit = window.webkit || {};
  window.webkit.messageHandlers = window.webkit.messageHandlers || {};
  window.webkit.messageHandlers.shiori = {
    postMessage: function(m) {
      if (window.shioriAndroid) { window.shioriAndroid.postMessage(String(m)); }
    }
  };
})();
"""

private fun originOf(url: String?): String? {
    val uri = url?.let { Uri.parse(it) } ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    return if (uri.port != -1) "$scheme://$host:${uri.port}" else "$scheme://$host"
}

/**
 * Does nothing when no gateway base URL is configured.
 */
private fun Context.setGatewayCookies(relayPort: Int) {
    val base = GatewaySettings.baseURL(this) ?: return
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    cm.setCookie(base, "shiori_mobile_token=${GatewaySettings.token(this)}; Path=/")
    cm.setCookie(base, "shiori_mobile_port=$relayPort; Path=/")
    cm.flush()
}

@Composable
fun ChatWebView(
    session: GatewaySession,
    modifier: Modifier = Modifier,
    onDirective: (ChatDirective) -> Unit
) {
    // The bridge is created once in the factory, so it reads the callback
    // through a holder that is refreshed on every recomposition.
    val onDirectiveHolder = remember { arrayOf(onDirective) }
    onDirectiveHolder[0] = onDirective
    // Origin of the page currently loaded; directives are only accepted
    // while it is the gateway's own origin.
    val pageOrigin = remember { AtomicReference<String?>(null) }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(Color.BLACK)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false

                addJavascriptInterface(
                    ShioriBridge { d ->
                        val gateway = originOf(GatewaySettings.baseURL(ctx))
                        // The gateway origin is read at call time. A null origin on either side
                        // never matches, so directives are dropped until a page has started.
                        if (gateway != null && pageOrigin.get() == gateway) {
                            onDirectiveHolder[0](d)
                        }
                    },
                    "shioriAndroid"
                )

                // Provides window.webkit.messageHandlers.shiori, whose
                // postMessage() forwards to the shioriAndroid bridge.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(this, SHIM_JS, setOf("*"))
                }
                webViewClient = object : WebViewClient() {
                    // Injects the shim again at every page start, which also
                    // covers WebViews without document-start script support.
                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                        // Set before the shim runs, so a navigation away from the gateway stops
                        // directives at once.
                        pageOrigin.set(originOf(url))
                        view.evaluateJavascript(SHIM_JS, null)
                    }
                }
                tag = ""  // last loaded session key
            }
        },
        update = { web ->
            if (web.tag != session.key) {
                web.tag = session.key
                // Set the gateway cookies before loading the session page.
                web.context.setGatewayCookies(session.port)
                // The tag is already updated, so without a base URL this key is not loaded again
                // until the session key changes.
                val base = GatewaySettings.baseURL(web.context) ?: return@AndroidView
                web.loadUrl("$base/s/${session.port}/")
            }
        }
    )
}
