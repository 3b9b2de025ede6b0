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
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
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
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.stub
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

    @Suppress("UNCHECKED_CAST")
    private fun answers(vararg pairs: Pair<AggregateMetric<*>, Any>) =
        AggregationResult(metrics = pairs.toMap() as Map<AggregateMetric<Any>, Any>)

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
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val midnight = LocalDate.now().atStartOfDay(zone).toInstant()
        fun at(eighths: Long): Instant = midnight.plus(Duration.between(midnight, now).multipliedBy(eighths).dividedBy(8))
        fun off(i: Instant) = zone.rules.getOffset(i)
        val bedtime = midnight.minus(Duration.ofHours(1))
        runBlocking {
            device.insertRecords(listOf(
                StepsRecord(at(1), off(at(1)), at(2), off(at(2)), 4321, Metadata.manualEntry()),
                WeightRecord(at(3), off(at(3)), Mass.kilograms(63.16), Metadata.manualEntry()),
                BodyFatRecord(at(3), off(at(3)), Percentage(21.54), Metadata.manualEntry()),
                SleepSessionRecord(bedtime, off(bedtime), at(2), off(at(2)), Metadata.manualEntry()),
                ExerciseSessionRecord(at(4), off(at(4)), at(6), off(at(6)), Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            ))
        }
        // The device answers today's aggregates; the two days before hold nothing.
        device.overrides.aggregate = stub(listOf(answers(
            StepsRecord.COUNT_TOTAL to 4321L, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to Energy.kilocalories(210.6),
            HeartRateRecord.BPM_AVG to 72L, RestingHeartRateRecord.BPM_AVG to 58L,
        ))) { answers() }
        device.overrides.aggregateGroupByDuration = stub(listOf(listOf(AggregationResultGroupedByDuration(
            answers(StepsRecord.COUNT_TOTAL to 4321L, DistanceRecord.DISTANCE_TOTAL to Length.kilometers(2.346)), at(1), at(2), off(at(1)),
        )))) { emptyList() }

        openMyself()
        sync()

        val dir = HealthManager.healthDir(rule.activity)
        assertEquals(listOf("${LocalDate.now()}_health.json"), dir.list()!!.toList())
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
        rule.onNodeWithText("flat-contract JSONを1日分書き出しました", substring = true).assertExists()
        rule.onNodeWithText("今日: 体重63.2kg / 4321歩 / 睡眠${sleepMin / 60}h${sleepMin % 60}m / 運動1件").assertExists()
        rule.onNodeWithText(json).assertExists()
    }

    @Test fun emptyDeviceGivesTheNoDataMessage() {
        permissions.grantPermissions(HealthManager.PERMISSIONS)
        openMyself()
        sync()
        rule.onNodeWithText("有効なデータがありませんでした", substring = true).assertExists()
    }
}
