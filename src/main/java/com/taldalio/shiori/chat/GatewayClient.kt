package com.taldalio.shiori.chat

import org.json.JSONObject

/**
 * A missing key and a JSON null both give null. Any other value is returned as a string.
 */
fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null
