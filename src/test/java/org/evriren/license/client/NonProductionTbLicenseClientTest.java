/*
 * Initialises a non-production client and checks the development plan it serves: typed getters, a
 * boolean read as text, and a data timestamp equal to the release date. It also checks that the
 * endpoint getter follows the tb.license.server property. restore puts back a system property, and
 * the other client tests use it too.
 */
package org.evriren.license.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NonProductionTbLicenseClientTest {

    @Test
    void servesTheDevelopmentPlan() throws Exception {
        long releaseDate = 1_700_000_000_000L;
        NonProductionTbLicenseClient client = NonProductionTbLicenseClient.builder()
                .releaseDate(releaseDate)
                .listener(error -> { })
                .build();
        String endpointProperty = System.getProperty("tb.license.server");
        try {
            // The plan getters are called only after init.
            client.init();
            assertEquals(2, client.getPlanIntValue("licenseversion"));
            assertTrue(client.getPlanBooleanValue("development"));
            assertEquals(-1L, client.getPlanLongValue("maxdevices"));
            assertEquals(0.0, client.getPlanDoubleValue("maxaicredits"));
            assertEquals("false", client.getPlanStringValue("whitelabeling"));
            assertEquals(releaseDate, client.getDataTs());

            // Set after init, yet the test expects the getter to return this value.
            System.setProperty("tb.license.server", "http://127.0.0.1:9");
            assertEquals("http://127.0.0.1:9", client.getLicenseServerEndpoint());
        } finally {
            client.stop();
            restore("tb.license.server", endpointProperty);
        }
    }

    /**
     * A null value means the property was unset before the test, so it is cleared again rather
     * than set.
     */
    static void restore(String property, String value) {
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

}
