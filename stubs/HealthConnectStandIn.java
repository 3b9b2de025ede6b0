/*
 * Stand-in for the device's Health Connect service, which Robolectric lacks (getSystemService("healthconnect")
 * is null there, so the library reports it unavailable). A Robolectric shadow of HealthConnectClient's
 * companion, registered in src/test/resources/robolectric.properties: getSdkStatus answers SDK_AVAILABLE and
 * getOrCreate hands back one FakeHealthConnectClient of androidx.health.connect:connect-testing, which stores and
 * reads records for real. HealthScreen and HealthManager reach it unchanged. Like a fresh install, nothing is
 * granted until the user allows it; aggregates are answered through the client's overrides.
 */
package stubs;

import android.content.Context;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.testing.FakeHealthConnectClient;
import androidx.health.connect.client.testing.FakePermissionController;
import java.time.Clock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion", isInAndroidSdk = false)
public class HealthConnectStandIn {
    /** The device's store, as other apps have filled it. */
    public static FakeHealthConnectClient client = newDevice();

    public static FakeHealthConnectClient newDevice() {
        return new FakeHealthConnectClient(FakeHealthConnectClient.DEFAULT_PACKAGE_NAME, Clock.systemDefaultZone(),
                new FakePermissionController(false));
    }

    @Implementation
    protected int getSdkStatus(Context context, String providerPackageName) {
        return HealthConnectClient.SDK_AVAILABLE;
    }

    @Implementation
    protected HealthConnectClient getOrCreate(Context context, String providerPackageName) {
        return client;
    }
}
