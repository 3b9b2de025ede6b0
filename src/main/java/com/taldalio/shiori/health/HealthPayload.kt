/*
 * Turns one day's health readings into a JSON payload and reads a payload back into a short
 * display line. build writes date, source and generated_at, then adds each metric key only when
 * its value is present, rounding values as it writes them. It returns null when no key beyond
 * those three was added. summarize reads a few of those keys back, so it relies on the key names
 * build writes. The object keeps no state between calls.
 */
package com.taldalio.shiori.health

import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Health Connect のデータを JSON payload に整形する。
 *
 * payload の形:
 *   { date, source, generated_at, steps?, active_energy_kcal?, resting_hr?, avg_hr?,
 *     body_mass_kg?, body_fat_pct?, sleep?{start,end,total_min}, workouts?[{type,start,end,duration_min,energy_kcal?}],
 *     hourly_steps?, hourly_distance_km? }
 *
 * 取得できた項目だけを入れる（無いキーは payload に出さない）。
 * metric が 1 つも無ければ null を返す。
 */
object HealthPayload {

    /** 睡眠セッション。 */
    data class Sleep(val startIso: String, val endIso: String, val totalMin: Int)

    /** ワークアウト 1 件。 */
    data class Workout(
        val type: String,
        val startIso: String,
        val endIso: String,
        val durationMin: Int,
        val energyKcal: Int? = null,
    )

    /**
     * @param date       日付
     * @param generatedAt  生成時刻
     * @param steps / activeEnergyKcal / restingHr / avgHr / bodyMassKg / bodyFatPct  取得済みのみ
     * @param sleep      取得済みのみ
     * @param workouts   0 件でも可（空ならキーごと省略）
     * @return payload、または metric が 1 つも無い場合 null
     */
    fun build(
        date: String,
        generatedAt: String,
        steps: Long? = null,
        activeEnergyKcal: Double? = null,
        restingHr: Double? = null,
        avgHr: Double? = null,
        bodyMassKg: Double? = null,
        bodyFatPct: Double? = null,
        sleep: Sleep? = null,
        workouts: List<Workout> = emptyList(),
        hourlySteps: Map<String, Long> = emptyMap(),
        // 移動距離（km）の時間別内訳。0.01 未満の時間は送らない。未取得なら空（キー省略）。
        hourlyDistanceKm: Map<String, Double> = emptyMap(),
    ): JSONObject? {
        val p = JSONObject()
        p.put("date", date)
        p.put("source", SOURCE)
        p.put("generated_at", generatedAt)

        steps?.let { p.put("steps", it.toInt()) }
        // active energy は丸めて整数にする。
        activeEnergyKcal?.let { p.put("active_energy_kcal", it.roundToLong().toInt()) }
        restingHr?.let { p.put("resting_hr", it.roundToInt()) }
        avgHr?.let { p.put("avg_hr", it.roundToInt()) }
        /**
         * Keeps one decimal: 63.14 becomes 631.4, rounds to 631, then 63.1. The next line rounds
         * body fat the same way.
         */
        bodyMassKg?.let { p.put("body_mass_kg", (it * 10).roundToLong() / 10.0) }
        bodyFatPct?.let { p.put("body_fat_pct", (it * 10).roundToLong() / 10.0) }

        sleep?.let { s ->
            p.put("sleep", JSONObject().apply {
                put("start", s.startIso)
                put("end", s.endIso)
                put("total_min", s.totalMin)
            })
        }

        /**
         * An empty list adds no key at all, not an empty array.
         */
        if (workouts.isNotEmpty()) {
            val arr = JSONArray()
            workouts.forEach { w ->
                arr.put(JSONObject().apply {
                    put("type", w.type)
                    put("start", w.startIso)
                    put("end", w.endIso)
                    put("duration_min", w.durationMin)
                    w.energyKcal?.let { put("energy_kcal", it) }
                })
            }
            p.put("workouts", arr)
        }

        // 時間帯別の歩数（int）。0 の時間は省き、全 0 なら hourly_steps キーは出さない。
        val hs = hourlySteps.filterValues { it > 0 }
        /**
         * Only positive counts are kept, so {"07":0,"08":1200} yields just "08".
         */
        if (hs.isNotEmpty()) {
            p.put("hourly_steps", JSONObject().apply {
                hs.forEach { (h, v) -> put(h, v.toInt()) }
            })
        }
        // 時間帯別の移動距離（km）。小数 2 桁に丸め、0.01 未満を省く。
        val hd = hourlyDistanceKm.mapValues { (it.value * 100).roundToLong() / 100.0 }
            .filterValues { it >= 0.01 }
        /**
         * Values are rounded before the filter, so 0.006 becomes 0.01 and is kept, while 0.004
         * becomes 0.0 and is dropped.
         */
        if (hd.isNotEmpty()) {
            p.put("hourly_distance_km", JSONObject().apply {
                hd.forEach { (h, v) -> put(h, v) }
            })
        }

        // metric（date/source/generated_at 以外）が 1 つも無ければ送る意味がない。
        val hasMetric = p.keys().asSequence().any { it !in setOf("date", "source", "generated_at") }
        /**
         * A call with only date and generatedAt, or with hourly maps that filter down to nothing,
         * returns null. A sleep entry counts as a metric even when totalMin is 0.
         */
        if (!hasMetric) return null
        return p
    }

    /** 画面表示用の 1 行サマリ（例: "体重63.1kg / 4321歩 / 睡眠7h12m / 運動1件"）。 */
    fun summarize(p: JSONObject): String {
        val parts = mutableListOf<String>()
        // The value is shown exactly as stored, so the weight keeps the one decimal that build
        // gave it.
        if (p.has("body_mass_kg")) parts += "体重${p.get("body_mass_kg")}kg"
        if (p.has("steps")) parts += "${p.get("steps")}歩"
        p.optJSONObject("sleep")?.let {
            // A missing total_min counts as 0; 432 minutes gives 7h12m.
            val m = it.optInt("total_min", 0)
            parts += "睡眠${m / 60}h${m % 60}m"
        }
        p.optJSONArray("workouts")?.let { if (it.length() > 0) parts += "運動${it.length()}件" }
        // Parts appear in a fixed order of weight, steps, sleep and workouts, and heart rate and
        // energy are never shown.
        return if (parts.isEmpty()) "データなし" else parts.joinToString(" / ")
    }

    /**
     * Every payload from build carries this value under the "source" key.
     */
    const val SOURCE = "Android (Shiori/HealthConnect)"
}
