/*
 * Stand-in for the device's Health Connect service, which Robolectric lacks (getSystemService("healthconnect")
 * is null there, so the library reports it unavailable). A Robolectric shadow of HealthConnectClient's
 * companion, registered in src/test/resources/robolectric.properties: getSdkStatus answers SDK_AVAILABLE and
 * getOrCreate hands back one FakeHealthConnectClient of androidx.health.connect:connect-testing, which stores and
 * reads records for real. HealthScreen and HealthManager reach it unchanged. Like a fresh install, nothing is
 * granted until the user allows it, and like the device it refuses (SecurityException) a read or aggregate of a
 * type whose read permission isn't granted. Through the client's overrides it answers what the fake doesn't, from
 * the records in its store: newest-first reads, and the aggregates HealthManager asks for (a record counts in the
 * range or slice where its time, or start time, falls; heart-rate samples by their own time).
 */
package stubs;

import android.content.Context;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.testing.AggregationTestUtils;
import androidx.health.connect.client.testing.FakeHealthConnectClient;
import androidx.health.connect.client.testing.FakePermissionController;
import androidx.health.connect.client.time.TimeRangeFilter;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Length;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion", isInAndroidSdk = false)
public class HealthConnectStandIn {
    /** The device's store, as other apps have filled it. */
    public static FakeHealthConnectClient client = newDevice();

    public static FakeHealthConnectClient newDevice() {
        FakeHealthConnectClient device = new FakeHealthConnectClient(FakeHealthConnectClient.DEFAULT_PACKAGE_NAME,
                Clock.systemDefaultZone(), new FakePermissionController(false));
        device.getOverrides().setReadRecords(request -> read(device, request));
        device.getOverrides().setAggregate(request -> {
            TimeRangeFilter range = request.getTimeRangeFilter$connect_client_release();
            return AggregationTestUtils.AggregationResult(Set.of(),
                    totals(device, request.getMetrics$connect_client_release(), range.getStartTime(), range.getEndTime()));
        });
        device.getOverrides().setAggregateGroupByDuration(request -> slices(device, request));
        return device;
    }

    @Implementation
    protected int getSdkStatus(Context context, String providerPackageName) {
        return HealthConnectClient.SDK_AVAILABLE;
    }

    @Implementation
    protected HealthConnectClient getOrCreate(Context context, String providerPackageName) {
        return client;
    }

    /** Refuses an ungranted type; hands an oldest-first read on to the fake (null), and answers a newest-first one. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ReadRecordsResponse<?> read(FakeHealthConnectClient device, ReadRecordsRequest<?> request) {
        String permission = HealthPermission.getReadPermission(request.getRecordType());
        Set<String> granted = await((scope, c) -> device.getPermissionController().getGrantedPermissions(c));
        if (!granted.contains(permission)) {
            throw new SecurityException("Caller doesn't hold " + permission);
        }
        if (request.getAscendingOrder()) return null;
        ReadRecordsResponse<?> oldestFirst = await((scope, c) -> device.readRecords(new ReadRecordsRequest(
                request.getRecordType(), request.getTimeRangeFilter(), request.getDataOriginFilter(), true,
                Integer.MAX_VALUE, null), c));
        List<Record> records = new ArrayList<>(oldestFirst.getRecords());
        records.sort(Comparator.comparing(HealthConnectStandIn::timeOf).reversed());
        return new ReadRecordsResponse(records.subList(0, Math.min(request.getPageSize(), records.size())), null);
    }

    /** One group for each slice of the range that has data. */
    private static List<AggregationResultGroupedByDuration> slices(FakeHealthConnectClient device,
            AggregateGroupByDurationRequest request) {
        TimeRangeFilter range = request.getTimeRangeFilter$connect_client_release();
        List<AggregationResultGroupedByDuration> groups = new ArrayList<>();
        for (Instant start = range.getStartTime(); start.isBefore(range.getEndTime()); ) {
            Instant end = start.plus(request.getTimeRangeSlicer$connect_client_release());
            if (end.isAfter(range.getEndTime())) end = range.getEndTime();
            Map<AggregateMetric<Object>, Object> totals = totals(device, request.getMetrics$connect_client_release(), start, end);
            if (!totals.isEmpty()) {
                groups.add(new AggregationResultGroupedByDuration(AggregationTestUtils.AggregationResult(Set.of(), totals),
                        start, end, ZoneId.systemDefault().getRules().getOffset(start), false));
            }
            start = end;
        }
        return groups;
    }

    /** Each metric computed from the records in [start, end); a metric with none there is left out. */
    @SuppressWarnings("unchecked")
    private static Map<AggregateMetric<Object>, Object> totals(FakeHealthConnectClient device,
            Set<AggregateMetric<?>> metrics, Instant start, Instant end) {
        Map<AggregateMetric<Object>, Object> totals = new LinkedHashMap<>();
        for (AggregateMetric<?> metric : metrics) {
            Object total;
            if (metric == StepsRecord.COUNT_TOTAL) {
                List<StepsRecord> steps = stored(device, StepsRecord.class, start, end);
                total = steps.isEmpty() ? null : steps.stream().mapToLong(StepsRecord::getCount).sum();
            } else if (metric == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) {
                Double kcal = sum(stored(device, ActiveCaloriesBurnedRecord.class, start, end), r -> r.getEnergy().getKilocalories());
                total = kcal == null ? null : Energy.kilocalories(kcal);
            } else if (metric == DistanceRecord.DISTANCE_TOTAL) {
                Double meters = sum(stored(device, DistanceRecord.class, start, end), r -> r.getDistance().getMeters());
                total = meters == null ? null : Length.meters(meters);
            } else if (metric == RestingHeartRateRecord.BPM_AVG) {
                total = average(stored(device, RestingHeartRateRecord.class, start, end).stream()
                        .mapToLong(RestingHeartRateRecord::getBeatsPerMinute).toArray());
            } else if (metric == HeartRateRecord.BPM_AVG) {
                total = average(stored(device, HeartRateRecord.class, Instant.EPOCH, end).stream()
                        .flatMap(r -> r.getSamples().stream()).filter(s -> within(s.getTime(), start, end))
                        .mapToLong(HeartRateRecord.Sample::getBeatsPerMinute).toArray());
            } else {
                throw new UnsupportedOperationException("stand-in does not aggregate " + metric.getMetricKey());
            }
            if (total != null) totals.put((AggregateMetric<Object>) metric, total);
        }
        return totals;
    }

    private static <T extends Record> Double sum(List<T> records, ToDoubleFunction<T> value) {
        return records.isEmpty() ? null : records.stream().mapToDouble(value).sum();
    }

    private static Long average(long[] values) {
        return values.length == 0 ? null : Math.round((double) Arrays.stream(values).sum() / values.length);
    }

    /** The stored records of the type whose time, or start time, falls in [start, end), read through the fake. */
    private static <T extends Record> List<T> stored(FakeHealthConnectClient device, Class<T> type, Instant start, Instant end) {
        ReadRecordsResponse<T> all = await((scope, c) -> device.readRecords(new ReadRecordsRequest<>(
                JvmClassMappingKt.getKotlinClass(type), TimeRangeFilter.between(start, Instant.MAX), Set.of(), true,
                Integer.MAX_VALUE, null), c));
        List<T> records = new ArrayList<>();
        for (T r : all.getRecords()) {
            if (within(timeOf(r), start, end)) records.add(r);
        }
        return records;
    }

    private static Instant timeOf(Record record) {
        return record instanceof InstantaneousRecord i ? i.getTime() : ((IntervalRecord) record).getStartTime();
    }

    private static boolean within(Instant time, Instant start, Instant end) {
        return !time.isBefore(start) && time.isBefore(end);
    }

    /** Runs one of the fake's suspend calls to its end (they never wait on anything). */
    private static <T> T await(Function2<CoroutineScope, Continuation<? super T>, Object> call) {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, call);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
