/*
 * Keeps the gateway host, port and token in a private preferences file and builds the base URL
 * from them. save normalizes input before storing, and readers fall back to an empty string or
 * DEFAULT_PORT when nothing is stored.
 */
package com.taldalio.shiori.chat

import android.content.Context
import android.content.SharedPreferences

/**
 * Gateway の接続先（ホスト名 ＋ ポート ＋ トークン）を SharedPreferences に保持する。
 */
object GatewaySettings {
    private const val PREFS = "gateway"
    const val DEFAULT_PORT = 8799

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun host(ctx: Context): String = prefs(ctx).getString("gateway.host", "") ?: ""
    fun port(ctx: Context): Int = prefs(ctx).getInt("gateway.port", DEFAULT_PORT)
    fun token(ctx: Context): String = prefs(ctx).getString("gateway.token", "") ?: ""

    fun save(ctx: Context, host: String, port: Int, token: String) {
        prefs(ctx).edit()
            .putString("gateway.host", host.trim())
            .putInt("gateway.port", if (port > 0) port else DEFAULT_PORT)
            .putString("gateway.token", token.trim())
            .apply()
    }

    fun isConfigured(ctx: Context): Boolean = host(ctx).isNotEmpty() && token(ctx).isNotEmpty()

    fun baseURL(ctx: Context): String? {
        val h = host(ctx)
        // Without a host there is no URL; unlike isConfigured, the token is not checked here.
        if (h.isEmpty()) return null
        return "http://$h:${port(ctx)}"
    }
}
