/*
 * Builds one local day's Health Connect data into a JSON payload and can write it to a per-day
 * file. collect works out the day and sleep windows and then runs each read in its own
 * runCatching: the totals, the latest weight and body fat, sleep, exercise sessions and hourly
 * buckets. A failing or unpermitted read drops only its own fields before everything goes to
 * HealthPayload.build. collectAndWrite calls collect, stores the JSON under healthDir and returns
 * the file with HealthPayload.summarize's text. The companion holds the read permissions to
 * request and the helpers for time formatting and workout labels.
 */
package com.taldalio.shiori.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/** Health Connect 集約。 */
class HealthManager(private val ctx: Context) {

    /**
     * Created on first use. Every access sits inside a runCatching block, so a failure while
     * creating the client is absorbed like any other read failure.
     */
    private val client by lazy { HealthConnectClient.getOrCreate(ctx) }

    /** 現在付与済みの permission */
    suspend fun grantedPermissions(): Set<String> = runCatching {
        // Any failure, including failing to create the client, gives an empty set, so a caller
        // cannot tell "nothing granted" from "Health Connect unusable".
        client.permissionController.getGrantedPermissions()
    }.getOrDefault(emptySet())

    /** [targetDate] 1日分の payload を組み立てる。読めるものだけ含む（個別 runCatching で握る） */
    suspend fun collect(targetDate: LocalDate = LocalDate.now()): JSONObject? {
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val dayStart = targetDate.atStartOfDay(zone).toInstant()
        val isToday = targetDate == LocalDate.now()
        // Capped at now. At 14:30 on today's date the window runs from 00:00 to 14:30, while a
        // past date gets the full day up to the next midnight.
        val dayEnd = targetDate.plusDays(1).atStartOfDay(zone).toInstant()
            .let { minOf(it, now) }            // 当日集計は「今」までを対象にする
        // 睡眠は前夜 18:00 始まりも含むよう広めの窓で取り、終了は now で切る
        val sleepStart = dayStart.minus(6, ChronoUnit.HOURS)
        // sleepStart is 18:00 local on the previous day. For a past day the window runs to 18:00
        // on the target day, 24 hours in all. For today it ends at now.
        val sleepEnd = if (isToday) now else minOf(dayStart.plus(18, ChronoUnit.HOURS), now)
        // Shared by the totals, the exercise sessions and the hourly buckets, so all three cover
        // the same span.
        val dayRange = TimeRangeFilter.between(dayStart, dayEnd)

        // ── 集約（Steps / Calories / HeartRate AVG / RestingHR AVG）
        val agg: AggregationResult? = runCatching {
            // One request carries all four metrics, so if it throws, steps, calories and both
            // heart-rate averages all become null together.
            client.aggregate(
                AggregateRequest(
                    setOf(
                        StepsRecord.COUNT_TOTAL,
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                        HeartRateRecord.BPM_AVG,
                        RestingHeartRateRecord.BPM_AVG,
                    ),
                    dayRange,
                )
            )
        }.getOrNull()
        // get returns null for a metric with no data in the window, and that null is passed on to
        // build.
        val steps = agg?.get(StepsRecord.COUNT_TOTAL)
        val active = agg?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
        val hrAvg = agg?.get(HeartRateRecord.BPM_AVG)?.toDouble()
        val restHr = agg?.get(RestingHeartRateRecord.BPM_AVG)?.toDouble()

        // ── 体重・体脂肪（最新1件）
        val weightKg = runCatching {
            // Newest weight at or before dayEnd, not limited to the target day. A past day
            // therefore reports the last weight recorded up to then, however old it is.
            client.readRecords(
                ReadRecordsRequest(
                    WeightRecord::class,
                    TimeRangeFilter.before(dayEnd),
                    ascendingOrder = false,
                    pageSize = 1,
                )
            ).records.firstOrNull()?.weight?.inKilograms
        }.getOrNull()
        // Same newest-record lookup as weight, giving the percentage as a 0–100 number.
        val bodyFat = runCatching {
            client.readRecords(
                ReadRecordsRequest(
                    BodyFatRecord::class,
                    TimeRangeFilter.before(dayEnd),
                    ascendingOrder = false,
                    pageSize = 1,
                )
            ).records.firstOrNull()?.percentage?.value
        }.getOrNull()

        // ── 睡眠セッション
        val sleep = runCatching {
            val sessions = client.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    TimeRangeFilter.between(sleepStart, sleepEnd),
                )
            ).records
            // Start and end span from the earliest start to the latest end, but minutes adds up
            // each session's own length. For example, 23:00–02:00 and 03:00–06:00 give 23:00,
            // 06:00 and 360 minutes, although the span is 7 hours.
            if (sessions.isEmpty()) null else {
                // toMinutes truncates each session before summing, so 90 seconds counts as 1
                // minute.
                val minutes = sessions.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }.toInt()
                HealthPayload.Sleep(
                    iso(sessions.minOf { it.startTime }),
                    iso(sessions.maxOf { it.endTime }),
                    minutes,
                )
            }
        }.getOrNull()

        // ── 運動セッション（時間帯つき）
        val workouts = runCatching {
            // A failure gives an empty list rather than null.
            client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, dayRange)).records
                .map { s ->
                    HealthPayload.Workout(
                        workoutName(s.exerciseType),
                        iso(s.startTime),
                        iso(s.endTime),
                        Duration.between(s.startTime, s.endTime).toMinutes().toInt(),
                    )
                }
        }.getOrDefault(emptyList())

        // ── 1時間刻みの歩数・距離
        val hourFmt = DateTimeFormatter.ofPattern("HH").withZone(zone)
        // Linked maps keep insertion order, which follows the bucket order, so the hour keys come
        // out in time order. Hours with zero or no data are never added.
        val hourlySteps = linkedMapOf<String, Long>()
        val hourlyKm = linkedMapOf<String, Double>()
        // Nothing is returned from this block. A failure leaves whatever buckets were already
        // added to the two maps.
        runCatching {
            val groups = client.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    setOf(StepsRecord.COUNT_TOTAL, DistanceRecord.DISTANCE_TOTAL),
                    dayRange,
                    Duration.ofHours(1),
                )
            )
            for (g in groups) {
                // The key is the bucket's local start hour; a bucket starting at 07:00 gets "07".
                val key = hourFmt.format(g.startTime)
                g.result.get(StepsRecord.COUNT_TOTAL)?.takeIf { it > 0 }?.let { hourlySteps[key] = it }
                g.result.get(DistanceRecord.DISTANCE_TOTAL)?.inKilometers?.takeIf { it > 0 }
                    ?.let { hourlyKm[key] = it }
            }
        }

        return HealthPayload.build(
            date = targetDate.format(DateTimeFormatter.ISO_LOCAL_DATE),
            generatedAt = iso(now),
            steps = steps,
            activeEnergyKcal = active,
            restingHr = restHr,
            avgHr = hrAvg,
            bodyMassKg = weightKg,
            bodyFatPct = bodyFat,
            sleep = sleep,
            workouts = workouts,
            hourlySteps = hourlySteps,
            hourlyDistanceKm = hourlyKm,
        )
    }

    /** collect + per-day ファイル書き出し */
    suspend fun collectAndWrite(targetDate: LocalDate = LocalDate.now()): Pair<File, String>? {
        // When collect returns null, nothing is written.
        val p = collect(targetDate) ?: return null
        // Named as the ISO date followed by "_health.json"; a later run for the same date
        // overwrites the file.
        val file = File(healthDir(ctx), "${targetDate.format(DateTimeFormatter.ISO_LOCAL_DATE)}_health.json")
        // Written as JSON indented by two spaces.
        file.writeText(p.toString(2))
        return file to HealthPayload.summarize(p)
    }

    companion object {
        /**
         * The read permissions to request, one for each record type that collect reads.
         */
        val PERMISSIONS = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(RestingHeartRateRecord::class),
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(BodyFatRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        )

        /**
         * Passes Health Connect's SDK status code through unchanged, so callers can check
         * availability before any read.
         */
        fun sdkStatus(ctx: Context): Int = HealthConnectClient.getSdkStatus(ctx)

        /**
         * An app-specific external directory. mkdirs runs on every call and its result is ignored.
         */
        fun healthDir(ctx: Context): File =
            File(ctx.getExternalFilesDir(null), "health").apply { mkdirs() }

        /**
         * A getter, so each call re-reads the system zone and a zone change is picked up.
         */
        private val zone get() = ZoneId.systemDefault()

        /** システムタイムゾーンでの ISO8601（秒精度、ミリ秒なし） */
        fun iso(instant: Instant): String =
            OffsetDateTime.ofInstant(instant, zone).truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        /**
         * Several exercise types share one Japanese label; for example, both running types map to
         * "ランニング", and any unlisted type becomes "運動".
         */
        fun workoutName(type: Int): String = when (type) {
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "ウォーキング"
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "ランニング"
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "サイクリング"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "水泳"
            ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "ヨガ"
            ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "HIIT"
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "ハイキング"
            ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "筋トレ"
            else -> "運動"
        }
    }
}
