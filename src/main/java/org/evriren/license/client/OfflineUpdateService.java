/*
 * Posts a small JSON report with platform, version, customer title and id, and subscription id to
 * a fixed update endpoint at a fixed rate. The constructor copies the customer and subscription
 * details from the license data. init resolves platform and version, then runs sendUpdateMessage
 * on a single scheduler thread, starting at once. Each step swallows its exceptions, so reporting
 * failures never reach the caller, and stop shuts the scheduler down.
 */
package org.evriren.license.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.RestTemplate;
import org.evriren.license.shared.OfflineLicenseData;

public class OfflineUpdateService {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String UPDATE_SERVER_BASE_URL = "https://updates.example";

    private static final String PLATFORM_PARAM = "platform";
    private static final String VERSION_PARAM = "version";
    private static final String CUSTOMER_ID_PARAM = "customerId";
    private static final String SUBSCRIPTION_ID_PARAM = "subscriptionId";
    private static final String CUSTOMER_TITLE_PARAM = "customerTitle";

    private final RestTemplate restClient = new RestTemplate();

    private final UUID customerId;
    private final String customerTitle;
    private final UUID subscriptionId;
    /**
     * A zero or negative period makes scheduleAtFixedRate throw; init swallows that, so nothing
     * gets scheduled.
     */
    private final long instanceLicenseCheckPeriodSeconds;

    private ScheduledExecutorService scheduler;
    private String platform;
    private String version;

    public OfflineUpdateService(OfflineLicenseData offlineLicenseData, int instanceLicenseCheckPeriodSeconds) {
        this.customerId = offlineLicenseData.getCustomerId();
        this.customerTitle = offlineLicenseData.getCustomerTitle();
        this.subscriptionId = offlineLicenseData.getSubscriptionId();
        this.instanceLicenseCheckPeriodSeconds = instanceLicenseCheckPeriodSeconds;
    }

    public void init() {
        try {
            // Taken from the JVM system property "platform", defaulting to "unknown".
            platform = System.getProperty("platform", "unknown");
            // Comes from the package's manifest and is null when no implementation version is
            // recorded there.
            version = getClass().getPackage().getImplementationVersion();
            if (version == null) {
                version = "unknown";
            }
            // A repeated init replaces the schedule of the earlier one.
            stop();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // With an initial delay of 0, the first report goes out immediately and then once per
            // period.
            scheduler.scheduleAtFixedRate(this::sendUpdateMessage, 0, instanceLicenseCheckPeriodSeconds, TimeUnit.SECONDS);
        } catch (Exception ignore) {
        }
    }

    private void sendUpdateMessage() {
        try {
            ObjectNode request = OBJECT_MAPPER.createObjectNode();
            request.put(PLATFORM_PARAM, platform);
            request.put(VERSION_PARAM, version);
            request.put(CUSTOMER_TITLE_PARAM, customerTitle);
            // A null customer or subscription id throws here, but it is caught inside the task, so
            // that run sends nothing and later runs stay scheduled; an escaping exception would
            // cancel the fixed-rate schedule.
            request.put(CUSTOMER_ID_PARAM, customerId.toString());
            request.put(SUBSCRIPTION_ID_PARAM, subscriptionId.toString());
            restClient.postForLocation(UPDATE_SERVER_BASE_URL + "/api/offline", request);
        } catch (Exception ignore) {
        }
    }

    public void stop() {
        try {
            if (scheduler != null) {
                // Interrupts a send that is in progress; the old reference stays until a later
                // init replaces it.
                scheduler.shutdownNow();
            }
        } catch (Exception ignore) {
        }
    }
}
