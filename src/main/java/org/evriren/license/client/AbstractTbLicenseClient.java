/*
 * Base for license clients: it loads the built-in public key, can run a periodic instance check
 * that subclasses implement, turns server and transport failures into LicenseException, and
 * exposes typed plan values. Subclasses supply the plan, subscription and endpoint data. publicKey
 * stays null until init runs, and stop ends the schedule so a later init can start a new one.
 */
package org.evriren.license.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.PublicKey;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.evriren.license.shared.PlanData;
import org.evriren.license.shared.PlanItem;
import org.evriren.license.shared.SubscriptionData;
import org.evriren.license.shared.exception.LicenseErrorCode;
import org.evriren.license.shared.exception.LicenseErrorResponse;
import org.evriren.license.shared.exception.LicenseException;
import org.evriren.license.shared.signature.SignatureUtil;

@Slf4j
public abstract class AbstractTbLicenseClient {

    /**
     * The embedded newlines keep the PEM line layout that SignatureUtil.loadPublicKeyFromString
     * parses.
     */
    protected final static String SIGNATURE_KEY_PUB = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAx/5o0zWi/NwDAmCUZguD\n" +
            "khtl4roiKOL5Bhcug01MGsR+MlPdnNUI+dZfZjkKmgceHWkBOBeHolV5hwfeRYFp\n" +
            "Z8L2eBfRkQKUjyWfCNx4rRTO1QJZLI9fV74EymgfxKXuIZLNz6XhKBHkhX1gI9on\n" +
            "uAQzhCd+PY0GPOLztDe0sK/GZi8sx6ShXHRVrmtHgpSGo8R6WDJ0wVBF1/WT7Ly+\n" +
            "kVC+k8oM25RmUp52shNbGmZp3R5Fz88Ww4q9PuRX3bZdrE9mt0TsdRi7WzAdaZBg\n" +
            "jvJtZRGgBKjyt+n0IHR7kXZhlln2OwBhXA0JVeTEUNHgG23QpTwhFIlJBrcNRjAw\n" +
            "uQIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    protected final TbLicenseClientListener listener;
    protected final int instanceLicenseCheckPeriodSeconds;
    protected final boolean checkInstanceRequired;

    private ScheduledExecutorService executor;

    protected PublicKey publicKey;

    /**
     * A period of 0 reads the tb.license.check.period system property, capped at 3600 seconds, and
     * any result that is not positive becomes 3600. For example, the property at 7200 gives 3600,
     * at 600 gives 600, and unset gives 0 and then 3600. A null checkInstanceRequired counts as
     * true.
     */
    protected AbstractTbLicenseClient(TbLicenseClientListener listener, int instanceLicenseCheckPeriodSeconds, Boolean checkInstanceRequired) {
        this.listener = listener;
        if (instanceLicenseCheckPeriodSeconds == 0) {
            // check license period should not exceed 1 hour
            instanceLicenseCheckPeriodSeconds = Math.min(getProperty("tb.license.check.period"), (int) TimeUnit.HOURS.toSeconds(1));
        }
        this.instanceLicenseCheckPeriodSeconds = instanceLicenseCheckPeriodSeconds > 0 ? instanceLicenseCheckPeriodSeconds : (int) TimeUnit.HOURS.toSeconds(1);
        this.checkInstanceRequired = checkInstanceRequired == null || checkInstanceRequired;
    }

    public void init() throws Exception {
        // The key is loaded once and reused by later init calls.
        if (publicKey == null) {
            try {
                publicKey = SignatureUtil.loadPublicKeyFromString(SIGNATURE_KEY_PUB);
            } catch (Exception e) {
                throw toLicenseException(e);
            }
        }
        if (checkInstanceRequired) {
            if (executor != null) {
                // A repeated init replaces the schedule of the earlier one.
                executor.shutdownNow();
            }
            executor = Executors.newSingleThreadScheduledExecutor();
            // The first run comes one full period after init, and runs never overlap on the single
            // thread.
            executor.scheduleAtFixedRate(() -> {
                try {
                    checkInstanceTask();
                } catch (Throwable th) {
                    log.error("Uncaught error in check instance task", th);
                }
            }, instanceLicenseCheckPeriodSeconds, instanceLicenseCheckPeriodSeconds, TimeUnit.SECONDS);
        }
    }

    protected abstract void checkInstanceTask();

    /**
     * An HTTP client error with a body is parsed as a server error response, and unreadable JSON
     * becomes GENERAL_ERROR. An unverified server certificate becomes INVALID_SERVER_CERTIFICATE.
     * Every other case, including an empty error body, becomes CONNECTION_ERROR.
     */
    protected LicenseException toLicenseException(Exception e) {
        LicenseException error = null;
        if (e instanceof HttpClientErrorException) {
            byte[] errorData = ((HttpClientErrorException) e).getResponseBodyAsByteArray();
            if (errorData != null && errorData.length > 0) {
                try {
                    LicenseErrorResponse errorResponse = new ObjectMapper().readValue(errorData, LicenseErrorResponse.class);
                    error = errorResponse.toLicenseException();
                } catch (Exception ex) {
                    error = new LicenseException(ex.getMessage(), LicenseErrorCode.GENERAL_ERROR, ex);
                }
            }
        } else if (e instanceof ResourceAccessException && e.getCause() != null && e.getCause() instanceof SSLPeerUnverifiedException) {
            error = new LicenseException("Failed to connect to EvriRen License Server!", LicenseErrorCode.INVALID_SERVER_CERTIFICATE, e.getCause());
        }
        if (error == null) {
            error = new LicenseException("Failed to connect to EvriRen License Server!", LicenseErrorCode.CONNECTION_ERROR, e);
        }
        return error;
    }

    public void stop() {
        log.info("Stopping EvriRen License Client...");
        if (executor != null) {
            // Clearing the field lets a later init schedule anew, and a second stop only logs.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Each typed getter converts the value of the item returned by the subclass's getPlanItem.
     */
    public boolean getPlanBooleanValue(String key) {
        return getPlanItem(key).getValue().asBoolean();
    }

    public String getPlanStringValue(String key) {
        return getPlanItem(key).getValue().asText();
    }

    public int getPlanIntValue(String key) {
        return getPlanItem(key).getValue().asInt();
    }

    public long getPlanLongValue(String key) {
        return getPlanItem(key).getValue().asLong();
    }

    public double getPlanDoubleValue(String key) {
        return getPlanItem(key).getValue().asDouble();
    }

    protected abstract PlanItem getPlanItem(String key);

    protected abstract Optional<PlanItem> getPlanItemOpt(String key);

    public abstract PlanData getPlanData();

    public abstract SubscriptionData getSubscriptionData();

    public abstract String getAiToken();

    public abstract long getDataTs();

    public abstract String getLicenseServerEndpoint();

    /**
     * An unset property gives 0; a non-numeric one makes Integer.parseInt throw.
     */
    protected int getProperty(String property) {
        return Optional.ofNullable(System.getProperty(property)).map(Integer::parseInt).orElse(0);
    }

}
