package com.taldalio.shiori.chat

/**
 * A pending chat-layer follow-up that a gateway completion asked for.
 */
sealed class ChatDirective {
    /**
     * Open the chat session with id [sid], optionally under [title].
     */
    data class Fork(val sid: String, val title: String?) : ChatDirective()

    /**
     * Open a chat session of the given [kind]. The remaining fields are optional
     * details of the session to open: [topic], [dir] with an optional [prefix],
     * a display [label], and the [parent] it came from.
     */
    data class OpenSession(
        val kind: String,
        val topic: String?,
        val dir: String?,
        val prefix: String?,
        val label: String?,
        val parent: String?,
    ) : ChatDirective()
}
