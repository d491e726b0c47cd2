/*
 * Tests two behaviours of AbstractTbLicenseClient through a NonProductionTbLicenseClient, which
 * can be built with nothing but a listener. toLicenseExceptionClassifiesFailures checks how HTTP
 * and transport failures map to error codes. checkPeriodIsCappedAtOneHour checks how the
 * tb.license.check.period property sets the check period. The test is in the client's package so
 * that it can reach toLicenseException and the period field.
 */
package org.evriren.license.client;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.evriren.license.shared.exception.LicenseErrorCode;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AbstractTbLicenseClientTest {

    /**
     * A no-op listener, so errors the client reports are dropped.
     */
    private static NonProductionTbLicenseClient client() {
        return NonProductionTbLicenseClient.builder().listener(error -> { }).build();
    }

    /**
     * A 403 response whose body is the given text in UTF-8.
     */
    private static HttpClientErrorException clientError(String body) {
        return HttpClientErrorException.create(HttpStatus.FORBIDDEN, "Forbidden", new HttpHeaders(),
                body.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    @Test
    void toLicenseExceptionClassifiesFailures() {
        AbstractTbLicenseClient client = client();
        // The cases this test expects: JSON that is not an error response gives GENERAL_ERROR, an
        // empty body gives CONNECTION_ERROR, and an SSLPeerUnverifiedException behind a
        // ResourceAccessException gives INVALID_SERVER_CERTIFICATE.
        assertEquals(LicenseErrorCode.GENERAL_ERROR,
                client.toLicenseException(clientError("{\"unexpected\":true}")).getErrorCode());
        assertEquals(LicenseErrorCode.CONNECTION_ERROR,
                client.toLicenseException(clientError("")).getErrorCode());
        assertEquals(LicenseErrorCode.INVALID_SERVER_CERTIFICATE,
                client.toLicenseException(new ResourceAccessException("TLS", new SSLPeerUnverifiedException("peer"))).getErrorCode());
    }

    @Test
    void checkPeriodIsCappedAtOneHour() {
        // Saved so that the finally block can put back whatever value the property had before the
        // test.
        String property = System.getProperty("tb.license.check.period");
        try {
            // The period is read when a client is built, so each value gets a new client: 7200 is
            // capped to 3600, 600 is kept, and with no property the period is 3600.
            System.setProperty("tb.license.check.period", "7200");
            assertEquals(3600, client().instanceLicenseCheckPeriodSeconds);
            System.setProperty("tb.license.check.period", "600");
            assertEquals(600, client().instanceLicenseCheckPeriodSeconds);
            System.clearProperty("tb.license.check.period");
            assertEquals(3600, client().instanceLicenseCheckPeriodSeconds);
        } finally {
            NonProductionTbLicenseClientTest.restore("tb.license.check.period", property);
        }
    }

}
