package com.taldalio.shiori.health

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import com.taldalio.shiori.MainActivity
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val device = HealthConnectStandIn.newDevice().also { HealthConnectStandIn.client = it }
    private val permissions = device.permissionController as FakePermissionController
    private val syncButton get() = rule.onNodeWithText("今すぐ同期", substring = true).performScrollTo()

    private fun openMyself() {
        rule.onNodeWithText("メニュー").performClick()
        rule.onNodeWithText("わたし").performClick()
    }

    private fun sync() {
        syncButton.performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("収集中…").fetchSemanticsNodes().isEmpty() }
    }

    private val zone = ZoneId.systemDefault()
    private val midnight = LocalDate.now().atStartOfDay(zone).toInstant()
    private val now = Instant.now()
    /** Today, [eighths]/8 of the way from midnight to now. */
    private fun at(eighths: Long): Instant = midnight.plus(Duration.between(midnight, now).multipliedBy(eighths).dividedBy(8))
    private fun yesterday(hour: Int, minute: Int): Instant = LocalDate.now().minusDays(1).atTime(hour, minute).atZone(zone).toInstant()
    private fun off(i: Instant) = zone.rules.getOffset(i)
    private fun steps(from: Instant, to: Instant, count: Long) = StepsRecord(from, off(from), to, off(to), count, Metadata.manualEntry())
    private fun weight(time: Instant, kg: Double) = WeightRecord(time, off(time), Mass.kilograms(kg), Metadata.manualEntry())
    private fun file(date: LocalDate) = JSONObject(File(HealthManager.healthDir(rule.activity), "${date}_health.json").readText())

    @Test fun permissionAnswerFromTheDeviceUpdatesTheStatus() {
        openMyself()
        syncButton.assertIsNotEnabled()
        // Answers the permission request as the device's permission screen would: through the activity result.
        fun allow(granted: Set<String>) {
            rule.onNodeWithText("ヘルスケアアクセスを許可").performClick()
            val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
            assertEquals(HealthManager.PERMISSIONS, asked.toSet())
            permissions.grantPermissions(granted)
            val results = asked.map { if (it in granted) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray()
            shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
            rule.waitForIdle()
        }
        allow(HealthManager.PERMISSIONS.take(2).toSet())
        rule.onNodeWithText("一部の権限が未許可です", substring = true).assertExists()
        allow(HealthManager.PERMISSIONS)
        rule.onNodeWithText("ヘルスケアアクセスを確認しました").assertExists()
        rule.onNodeWithText("ヘルスケアアクセスを許可").assertDoesNotExist()
        syncButton.assertIsEnabled()
    }

    @Test fun syncWritesTodaysFileAndShowsItsSummary() {
        permissions.grantPermissions(HealthManager.PERMISSIONS)
        val bedtime = midnight.minus(Duration.ofHours(1))
        runBlocking {
            device.insertRecords(listOf(
                weight(yesterday(12, 0), 80.0),
                steps(yesterday(8, 10), yesterday(8, 40), 1000),
                steps(yesterday(9, 10), yesterday(9, 40), 2000),
                steps(at(1), at(2), 4321),
                ActiveCaloriesBurnedRecord(at(1), off(at(1)), at(2), off(at(2)), Energy.kilocalories(210.6), Metadata.manualEntry()),
                DistanceRecord(at(1), off(at(1)), at(2), off(at(2)), Length.kilometers(2.346), Metadata.manualEntry()),
                HeartRateRecord(at(3), off(at(3)), at(6), off(at(6)),
                    listOf(HeartRateRecord.Sample(at(3), 70), HeartRateRecord.Sample(at(5), 74)), Metadata.manualEntry()),
                RestingHeartRateRecord(at(1), off(at(1)), 58, Metadata.manualEntry()),
                weight(at(3), 63.16),
                BodyFatRecord(at(3), off(at(3)), Percentage(21.54), Metadata.manualEntry()),
                SleepSessionRecord(bedtime, off(bedtime), at(2), off(at(2)), Metadata.manualEntry()),
                ExerciseSessionRecord(at(4), off(at(4)), at(6), off(at(6)), Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            ))
        }

        openMyself()
        sync()

        val dir = HealthManager.healthDir(rule.activity)
        assertEquals(setOf("${LocalDate.now()}_health.json", "${LocalDate.now().minusDays(1)}_health.json"), dir.list()!!.toSet())
        val json = File(dir, "${LocalDate.now()}_health.json").readText()
        val p = JSONObject(json)
        val hour = "%02d".format(at(1).atZone(zone).hour)
        val sleepMin = Duration.between(bedtime, at(2)).toMinutes()
        assertEquals(
            listOf(4321, 211, 72, 58, 63.2, 21.5, sleepMin.toInt(), "ランニング", 4321, 2.35),
            listOf(p["steps"], p["active_energy_kcal"], p["avg_hr"], p["resting_hr"], p["body_mass_kg"], p["body_fat_pct"],
                p.getJSONObject("sleep")["total_min"], p.getJSONArray("workouts").getJSONObject(0)["type"],
                p.getJSONObject("hourly_steps")[hour], p.getJSONObject("hourly_distance_km")[hour]),
        )
        // Yesterday: its own hours, and the newest weight before its end.
        val y = file(LocalDate.now().minusDays(1))
        assertEquals(listOf(3000, """{"08":1000,"09":2000}""", 80),
            listOf(y["steps"], y.getJSONObject("hourly_steps").toString(), y["body_mass_kg"]))
        rule.onNodeWithText("flat-contract JSONを2日分書き出しました", substring = true).assertExists()
        rule.onNodeWithText("今日: 体重63.2kg / 4321歩 / 睡眠${sleepMin / 60}h${sleepMin % 60}m / 運動1件").assertExists()
        rule.onNodeWithText(json).assertExists()
    }

    @Test fun withheldPermissionLeavesOutOnlyWhatTheDeviceRefuses() {
        permissions.grantPermissions(HealthManager.PERMISSIONS - HealthPermission.getReadPermission(WeightRecord::class))
        runBlocking { device.insertRecords(listOf(steps(at(1), at(2), 4321), weight(at(3), 63.16))) }
        openMyself()
        sync()
        val p = file(LocalDate.now())
        assertEquals(4321, p["steps"])
        assertFalse(p.has("body_mass_kg"))
    }

    @Test fun emptyDeviceGivesTheNoDataMessage() {
        permissions.grantPermissions(HealthManager.PERMISSIONS)
        openMyself()
        sync()
        rule.onNodeWithText("有効なデータがありませんでした", substring = true).assertExists()
    }
}
