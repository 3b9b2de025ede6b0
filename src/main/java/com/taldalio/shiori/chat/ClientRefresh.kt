package com.taldalio.shiori.chat

/** Refreshes the gateway client with a single `.refresh()` call. */
internal class ClientRefresh(private val client: GatewayClient) {
    /**
     * Each call refreshes once; any exception from refresh reaches the caller uncaught.
     */
    suspend fun run() {
        client.refresh()
    }
}
