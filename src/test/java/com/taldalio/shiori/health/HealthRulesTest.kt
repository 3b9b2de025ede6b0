/*
 * Checks how HealthPayload builds and summarizes a day's JSON and how HealthManager names workout
 * types. It also checks which day HealthManager.collect assigns a night's sleep to, using a Health
 * Connect test client with permissions granted.
 */
package com.taldalio.shiori.health

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakePermissionController
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthRulesTest {
    /**
     * The key-order check relies on the JSONObject keeping insertion order.
     */
    private fun JSONObject.keyList() = keys().asSequence().toList()

    @Test fun buildKeepsPresentKeysRoundedAndNullWithoutAMetric() {
        // Expected rounding: 120.5 to 121, 61.5 to 62 and 70.4 to 70 as integers, and 63.16 to
        // 63.2 and 21.04 to 21.0 at one decimal. Zero-step hours are dropped. Distances round to
        // two decimals, so 0.004 becomes 0 and is dropped while 0.006 becomes 0.01.
        val p = HealthPayload.build(
            "2026-12-01", "t", activeEnergyKcal = 120.5, restingHr = 61.5, avgHr = 70.4, bodyMassKg = 63.16, bodyFatPct = 21.04,
            hourlySteps = mapOf("07" to 0L, "08" to 12L),
            hourlyDistanceKm = mapOf("07" to 0.004, "08" to 0.006, "09" to 1.234),
        )!!
        assertEquals(
            listOf("date", "source", "generated_at", "active_energy_kcal", "resting_hr", "avg_hr", "body_mass_kg", "body_fat_pct",
                "hourly_steps", "hourly_distance_km"),
            p.keyList(),
        )
        assertEquals(listOf(121, 62, 70, 63.2, 21.0), listOf(p["active_energy_kcal"], p["resting_hr"], p["avg_hr"], p["body_mass_kg"], p["body_fat_pct"]))
        assertEquals("{\"08\":12}", p["hourly_steps"].toString())
        assertEquals("{\"08\":0.01,\"09\":1.23}", p["hourly_distance_km"].toString())

        // With only hours that round to zero there is no metric, and build returns null.
        assertNull(HealthPayload.build("d", "t", hourlySteps = mapOf("07" to 0L), hourlyDistanceKm = mapOf("07" to 0.004)))
    }

    @Test fun summaryListsWhatThePayloadHas() {
        val p = HealthPayload.build(
            "d", "t", steps = 4321, bodyMassKg = 63.0, sleep = HealthPayload.Sleep("a", "b", 432),
            workouts = listOf(HealthPayload.Workout("ヨガ", "a", "b", 30)),
        )!!
        // Parts follow the order weight, steps, sleep, workout count, joined by slashes; 432
        // minutes shows as 7h12m.
        assertEquals("体重63.0kg / 4321歩 / 睡眠7h12m / 運動1件", HealthPayload.summarize(p))
        // avg_hr alone still builds a payload but adds nothing to the summary.
        assertEquals("データなし", HealthPayload.summarize(HealthPayload.build("d", "t", avgHr = 60.0)!!))
    }

    @Test fun workoutTypesShareLabelsAndOthersAreGeneric() {
        // Both running types share one label, and dancing, with no label of its own, gets the
        // generic one.
        assertEquals(
            listOf("ランニング", "ランニング", "サイクリング", "水泳", "筋トレ", "運動"),
            listOf(
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL,
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER,
                ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, ExerciseSessionRecord.EXERCISE_TYPE_DANCING,
            ).map(HealthManager::workoutName),
        )
    }

    @Test fun aNightCountsForTheDayItEndsOn() {
        // Installs a fresh test client as HealthConnectStandIn.client before HealthManager is
        // built, and grants it every permission HealthManager asks for.
        val device = HealthConnectStandIn.newDevice().also { HealthConnectStandIn.client = it }
        (device.permissionController as FakePermissionController).grantPermissions(HealthManager.PERMISSIONS)
        // Five days back, so both nights lie wholly in the past.
        val day = LocalDate.now().minusDays(5)
        val zone = ZoneId.systemDefault()
        fun at(date: LocalDate, h: Int) = date.atTime(LocalTime.of(h, 0)).atZone(zone).toInstant()
        fun night(from: LocalDate) = at(from, 23).let { start ->
            SleepSessionRecord(start, zone.rules.getOffset(start), at(from.plusDays(1), 7), zone.rules.getOffset(start), Metadata.manualEntry())
        }
        // Both nights run from 23:00 to 07:00. The night that starts the day before ends on day
        // and must be the one returned, with 8 h giving 480 min. The night starting on day ends
        // the next morning and is left out.
        runBlocking { device.insertRecords(listOf(night(day.minusDays(1)), night(day))) }
        val sleep = runBlocking { HealthManager(ApplicationProvider.getApplicationContext()).collect(day) }!!.getJSONObject("sleep")
        assertEquals(listOf(HealthManager.iso(at(day.minusDays(1), 23)), HealthManager.iso(at(day, 7)), 480),
            listOf(sleep["start"], sleep["end"], sleep["total_min"]))
    }
}
