/*
 * Result of a gateway /open request, parsed from its JSON reply.
 */
package com.taldalio.shiori.chat

data class GatewayOpenReply(
    val ok: Boolean,
    val key: String?,
    val port: Int?,
    val error: String?,
)
