/*
 * Holds one gateway session's fields and derives two display values from them: an icon picked by
 * fixed keys first and by kind otherwise, and a label that is fixed for reception sessions.
 */
package com.taldalio.shiori.chat

/**
 * gateway が持つ 1 セッション分。
 */
data class GatewaySession(
    val key: String,
    val label: String,
    val kind: String,    // "scratch" / "reception" / "work" / "project" など
    val port: Int,
    val prefix: String?,
    val dir: String?,
    val parentKey: String?,
    val lastActive: String?,
    val up: Boolean,
) {
    /** daily/weekly/monthly と fork_* キーは専用記号、それ以外は種別で決まるアイコン */
    val icon: String
        get() = when {
            // Key checks run before kind checks, so a "daily" or "fork_" session gets its own
            // symbol whatever its kind.
            key == "daily" -> "📆"
            key == "weekly" -> "📅"
            key == "monthly" -> "🗓"
            key.startsWith("fork_") -> "⑂"
            kind == "scratch" -> "💭"
            kind == "reception" -> "🔖"
            kind == "work" -> "🔧"
            kind == "project" -> "📁"
            else -> "💬"
        }

    // 受付セッションは固定の表示名、それ以外は label のまま
    val displayLabel: String
        get() = if (kind == "reception") "しおり" else label
}
