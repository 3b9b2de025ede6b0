/*
 * Keeps captured frames in a captures folder under app-specific external storage, matching .jpg in
 * any letter case. Listing and clearing both go through dir, which creates the folder first.
 */
package com.taldalio.shiori.eyes

import android.content.Context
import java.io.File

/**
 * 撮ったフレーム（captures/ 配下の `.jpg`）の保存箱。
 */
object CaptureStore {
    /** フレームの置き場 ── 無ければ作る */
    fun dir(ctx: Context): File {
        val d = File(ctx.getExternalFilesDir(null), "captures")
        d.mkdirs()
        return d
    }

    /** `.jpg` だけをファイル名順で返す */
    fun files(ctx: Context): List<File> =
        dir(ctx).listFiles { f -> f.extension.lowercase() == "jpg" }?.sortedBy { it.name }
            ?: emptyList()

    /** 保存済みのフレームをすべて削除する */
    fun clear(ctx: Context) {
        // Only .jpg files are deleted, and any other files stay in the folder.
        files(ctx).forEach { it.delete() }
    }
}
