/*
 * Keeps a signed license record for this instance and refreshes it from a license server over
 * HTTP. On init the record is read from a Base64-encoded JSON file and its signature is checked
 * against the public key. A missing, unreadable, unverified or secret-mismatched record is deleted
 * and replaced by activating the instance; otherwise the server is checked at once. Each server
 * response is signature-checked before it replaces the in-memory record and is rewritten to the
 * same file. Connection failures stay non-critical until the stored timestamp is older than the
 * offline timeout.
 */
package org.evriren.license.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.SocketConfig;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.evriren.license.shared.CheckInstanceRequest;
import org.evriren.license.shared.CheckInstanceResponse;
import org.evriren.license.shared.PlanData;
import org.evriren.license.shared.PlanItem;
import org.evriren.license.shared.SubscriptionData;
import org.evriren.license.shared.exception.LicenseErrorCode;
import org.evriren.license.shared.exception.LicenseException;
import org.evriren.license.shared.signature.SignatureUtil;

/**
 * The listener, publicKey, getProperty and toLicenseException used below come from the superclass.
 */
@Slf4j
public class TbLicenseClient extends AbstractTbLicenseClient implements HostnameVerifier {

    private static final String DEFAULT_INSTANCE_DATA_FILE = "instance-license.data";
    /**
     * Three days (259,200,000 ms), used when the builder passes zero or a negative offline
     * timeout.
     */
    private static final long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.DAYS.toMillis(3);
    /**
     * Connect and read timeouts of 20 s, used when the builder passes zero or less.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
    private static final int DEFAULT_READ_TIMEOUT = 20000;

    private final String licenseServerEndpoint;
    private final String licenseSecret;
    private final String licenseDataFilePath;
    /**
     * Epoch milliseconds; logged as a date at init, sent on activation and written into the stored
     * record.
     */
    private final long releaseDate;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * How long connection errors stay non-critical, measured from the stored record's timestamp.
     */
    private final long offlineTimeoutMs;
    private final int instanceStatsReportPeriodSeconds;

    /**
     * Set by init; activation and checks need it to be non-null.
     */
    protected RestTemplate restTemplate;
    /**
     * Null until a verified record is read or activation succeeds, and reset to null whenever the
     * stored record is discarded.
     */
    private InstanceData instanceData;

    /**
     * Null until the first check, which only starts the clock; statistics are sent once the report
     * period has passed since then.
     */
    private Long lastStatsReportTs;
    private Optional<TbLicenseStatisticsService> licenseStatisticsService;

    /**
     * Resolves a default for each optional setting and fails fast with a LicenseException if the
     * data file location cannot be written. Example: an instanceStatsReportPeriodSeconds of 0 is
     * replaced by the tb.stats.report.period value from getProperty, and if that is 0 or less, 12
     * hours (43,200 s) is used. A negative value skips the property and goes straight to 43,200.
     */
    @Builder
    public TbLicenseClient(Optional<TbLicenseStatisticsService> licenseStatisticsService,
                           String licenseServerEndpoint, String licenseSecret,
                           String licenseDataFilePath, long releaseDate,
                           TbLicenseClientListener listener, int instanceLicenseCheckPeriodSeconds,
                           int instanceStatsReportPeriodSeconds, PublicKey publicKey, long offlineTimeoutMs,
                           int connectTimeoutMs, int readTimeoutMs
    ) {
        super(listener, instanceLicenseCheckPeriodSeconds, true);
        this.licenseStatisticsService = licenseStatisticsService;
        this.licenseServerEndpoint = resolvePortalBaseUrl(licenseServerEndpoint);
        this.licenseSecret = licenseSecret;
        // A null or empty path falls back to instance-license.data, resolved against the working
        // directory.
        if (!StringUtils.isEmpty(licenseDataFilePath)) {
            this.licenseDataFilePath = licenseDataFilePath;
        } else {
            this.licenseDataFilePath = DEFAULT_INSTANCE_DATA_FILE;
        }
        Path path = FileSystems.getDefault().getPath(this.licenseDataFilePath);
        // Runs at construction, so an unwritable location fails before init.
        checkLicenseDataFileIsWritable(this.licenseDataFilePath, path);
        this.releaseDate = releaseDate;
        this.publicKey = publicKey;
        this.offlineTimeoutMs = offlineTimeoutMs > 0 ? offlineTimeoutMs : DEFAULT_OFFLINE_TIMEOUT;
        this.connectTimeoutMs = connectTimeoutMs > 0 ? connectTimeoutMs : DEFAULT_CONNECT_TIMEOUT;
        this.readTimeoutMs = readTimeoutMs > 0 ? readTimeoutMs : DEFAULT_READ_TIMEOUT;
        if (instanceStatsReportPeriodSeconds == 0) {
            instanceStatsReportPeriodSeconds = getProperty("tb.stats.report.period");
        }
        this.instanceStatsReportPeriodSeconds = instanceStatsReportPeriodSeconds > 0 ? instanceStatsReportPeriodSeconds : (int) TimeUnit.HOURS.toSeconds(12);
    }

    /**
     * Precedence is the argument, then the tb.license.server system property, then a built-in
     * default; an empty string counts as absent at each step.
     */
    public static String resolvePortalBaseUrl(String licenseServerEndpoint) {
        if (StringUtils.isEmpty(licenseServerEndpoint)) {
            licenseServerEndpoint = System.getProperty("tb.license.server");
        }
        return StringUtils.isNotEmpty(licenseServerEndpoint) ? licenseServerEndpoint : "https://license.evriren.io";
    }

    /**
     * A missing file is created, checked and then deleted in the finally block, so the probe
     * leaves nothing behind; the first persist creates it again. A failed delete is ignored. A
     * failed create becomes a GENERAL_ERROR LicenseException. A symbolic link counts as existing
     * without being followed.
     */
    private void checkLicenseDataFileIsWritable(String licenseDataFilePath, Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.createFile(path);
                checkLicenseDataFileWritable(licenseDataFilePath, path);
            } catch (IOException e) {
                throw new LicenseException("Can't create/write to instance data file: \"" + licenseDataFilePath + "\"!", LicenseErrorCode.GENERAL_ERROR, e);
            } finally {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                }
            }
        } else {
            checkLicenseDataFileWritable(licenseDataFilePath, path);
        }
    }

    /**
     * Throws GENERAL_ERROR when the JVM lacks write access at the moment of the check.
     */
    private void checkLicenseDataFileWritable(String licenseDataFilePath, Path path) throws LicenseException {
        if (!Files.isWritable(path)) {
            throw new LicenseException("Can't write to instance data file: \"" + licenseDataFilePath + "\"!", LicenseErrorCode.GENERAL_ERROR);
        }
    }

    /**
     * super.init runs first, then the RestTemplate is built, because reading the stored record may
     * call the server at once. A LicenseException is logged and classified without notifying the
     * listener, and only a critical one is rethrown. So a connection error inside the offline
     * timeout lets init finish on the stored record.
     */
    @Override
    public void init() throws Exception {
        try {
            log.info("Initializing EvriRen License Client, Release Date [{}]", new SimpleDateFormat("yyyy-MM-dd").format(new Date(releaseDate)));
            super.init();
            restTemplate = initRestTemplate();
            readInstanceDataOrActivate();
        } catch (LicenseException error) {
            handleLicenseError(error, false);
            if (error.isCritical()) {
                log.error("Failed to initialize EvriRen License Client!");
                throw error;
            }
        }
        // Reached after success or a non-critical error; a non-critical error needs an existing
        // record, so instanceData is set here.
        log.info("Initialized EvriRen License Client with instanceId [{}]", instanceData.getInstanceId());
    }

    /**
     * tb.proxy.jdk=true (any case) selects the JDK connection factory; otherwise Apache HttpClient
     * 5 is used. Non-empty tb.proxy.host and tb.proxy.port enable an explicit proxy. With the
     * Apache client, tb.proxy.system=true takes precedence and makes the client read the JVM proxy
     * settings instead. A non-numeric port makes Integer.parseInt throw NumberFormatException.
     */
    protected RestTemplate initRestTemplate() {
        boolean jdkHttpClientEnabled = StringUtils.isNotEmpty(System.getProperty("tb.proxy.jdk")) && System.getProperty("tb.proxy.jdk").equalsIgnoreCase("true");
        boolean systemProxyEnabled = StringUtils.isNotEmpty(System.getProperty("tb.proxy.system")) && System.getProperty("tb.proxy.system").equalsIgnoreCase("true");
        boolean proxyEnabled = StringUtils.isNotEmpty(System.getProperty("tb.proxy.host")) && StringUtils.isNotEmpty(System.getProperty("tb.proxy.port"));
        if (jdkHttpClientEnabled) {
            log.warn("Going to use plain JDK Http Client!");
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
            if (proxyEnabled) {
                log.warn("Going to use Proxy Server: [{}:{}]", System.getProperty("tb.proxy.host"), System.getProperty("tb.proxy.port"));
                // createUnresolved leaves the DNS lookup of the proxy host to connection time.
                factory.setProxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(System.getProperty("tb.proxy.host"), Integer.parseInt(System.getProperty("tb.proxy.port")))));
            }
            factory.setConnectTimeout(connectTimeoutMs);
            factory.setReadTimeout(readTimeoutMs);
            return new RestTemplate(factory);
        } else {
            // The connection request timeout limits the wait for a pooled connection; the response
            // timeout limits the wait for response data.
            HttpClientBuilder httpClientBuilder = HttpClients.custom()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectionRequestTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                            .setResponseTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                            .build());
            PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create()
                    .setDefaultConnectionConfig(ConnectionConfig.custom()
                            .setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                            .setSocketTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                            .build())
                    .setDefaultSocketConfig(SocketConfig.custom()
                            .setSoTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                            .build());
            // useSystemProperties makes the client honour the standard JVM proxy and TLS
            // properties; this branch keeps the default SSL socket factory.
            if (systemProxyEnabled) {
                log.warn("Going to use System Proxy Server!");
                httpClientBuilder = httpClientBuilder.useSystemProperties()
                        .setConnectionManager(connectionManagerBuilder.build());
            } else if (proxyEnabled) {
                log.warn("Going to use Proxy Server: [{}:{}]", System.getProperty("tb.proxy.host"), System.getProperty("tb.proxy.port"));
                httpClientBuilder = httpClientBuilder.setProxy(new HttpHost("https", System.getProperty("tb.proxy.host"), Integer.parseInt(System.getProperty("tb.proxy.port"))));
                connectionManagerBuilder = connectionManagerBuilder.setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                        .setHostnameVerifier(new DefaultHostnameVerifier())
                        .build());
            } else {
                // DefaultHostnameVerifier checks the server name against its certificate on direct
                // connections.
                connectionManagerBuilder = connectionManagerBuilder.setSSLSocketFactory(
                        SSLConnectionSocketFactoryBuilder.create()
                                .setHostnameVerifier(new DefaultHostnameVerifier())
                                .build());
            }
            // The connection manager is built last, so the timeout and TLS settings chosen above
            // all take effect.
            CloseableHttpClient httpClient = httpClientBuilder.setConnectionManager(connectionManagerBuilder.build()).build();
            HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
            factory.setHttpClient(httpClient);
            return new RestTemplate(factory);
        }
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        try {
            log.info("Certificate host: [{}]", host);
            Certificate[] certificates = sslSession.getPeerCertificates();
            if (certificates != null && certificates.length > 0) {
                X509Certificate certificate = (X509Certificate) certificates[0];
                log.info("Certificate subject: [{}]", certificate.getSubjectX500Principal().getName());
                certificate.checkValidity();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown key; getPlanItemOpt suits keys that may be
     * absent. Needs a loaded record.
     */
    @Override
    protected PlanItem getPlanItem(String key) {
        if (instanceData.getPlanData().containsKey(key)) {
            return instanceData.getPlanData().get(key);
        }
        throw new IllegalArgumentException("No plan item exists for specified key [" + key + "]!");
    }

    @Override
    protected Optional<PlanItem> getPlanItemOpt(String key) {
        // Empty both for an absent key and for a key mapped to null.
        return Optional.ofNullable(instanceData.getPlanData().get(key));
    }

    @Override
    public PlanData getPlanData() {
        return instanceData.getPlanData();
    }

    /**
     * The check response carries no subscription data, so a new empty object is returned.
     */
    @Override
    public SubscriptionData getSubscriptionData() {
        return new SubscriptionData();
    }

    @Override
    public String getAiToken() {
        return null;
    }

    @Override
    public long getDataTs() {
        // Timestamp of the stored record; checkIsCritical measures the offline window from this
        // same value.
        return instanceData.getTs();
    }

    @Override
    public String getLicenseServerEndpoint() {
        return licenseServerEndpoint;
    }

    /**
     * The file holds Base64 text of the JSON-serialised InstanceData. Any read, decode, parse or
     * signature failure, or a stored secret that differs from the configured one, deletes the file
     * and triggers a fresh activation. A matching record is re-checked with the server at once,
     * and a LicenseException from that check propagates to init. Example: a file saved for secret
     * A, read by a client built with secret B, leads to activation with B.
     */
    private void readInstanceDataOrActivate() throws LicenseException {
        Path path = FileSystems.getDefault().getPath(licenseDataFilePath);
        boolean activateInstance = false;
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                byte[] encoded = Files.readAllBytes(path);
                byte[] data = Base64.getDecoder().decode(new String(encoded, "UTF-8"));
                instanceData = new ObjectMapper().readValue(data, InstanceData.class);
                // Verifies the signature over the response rebuilt from the record; a failure
                // lands in the catch below and forces activation.
                SignatureUtil.verify(publicKey, instanceData.toLastResponse());
                // The current release date replaces the stored one before the record is checked
                // again.
                instanceData.setReleaseDate(releaseDate);
                instanceData.incRetryAttempt();
                logInstanceData("Obtained instance data from file: " + path);
            } catch (Exception e) {
                log.warn("Failed to read instance data from \"" + path + "\"!", e);
                log.warn("Going to activate instance!");
                activateInstance = true;
                // Unverified data must not be re-checked or reused.
                instanceData = null;
                try {
                    Files.delete(path);
                } catch (IOException ignored) {
                }
            }
            if (instanceData != null) {
                // Compares the configured secret, which must be non-null, with the stored one.
                if (!licenseSecret.equals(instanceData.getLicenseSecret())) {
                    log.warn("Provided licenseSecret different from stored one!");
                    log.warn("Going to activate instance!");
                    activateInstance = true;
                    instanceData = null;
                    try {
                        Files.delete(path);
                    } catch (IOException ignored) {
                    }
                } else {
                    checkInstance();
                }
            }
        } else {
            activateInstance = true;
        }
        if (activateInstance) {
            activateInstance();
        }
    }

    /**
     * Posts an empty body; the secret and release date go as URI template variables, which
     * RestTemplate expands and encodes. Transport and HTTP errors are mapped by
     * toLicenseException. On every path that reaches here instanceData is null, so
     * persistInstanceData builds a new record from the verified response.
     */
    private CheckInstanceResponse activateInstance() throws LicenseException {
        Map<String, String> params = new HashMap<>();
        params.put("licenseSecret", licenseSecret);
        params.put("releaseDate", releaseDate + "");

        ResponseEntity<CheckInstanceResponse> responseEntity;
        try {
            responseEntity = restTemplate.postForEntity(licenseServerEndpoint + "/api/license/activateInstance?licenseSecret={licenseSecret}&releaseDate={releaseDate}",
                    null,
                    CheckInstanceResponse.class,
                    params
            );
        } catch (Exception exception) {
            throw toLicenseException(exception);
        }

        CheckInstanceResponse response = responseEntity.getBody();

        persistInstanceData(response);

        logInstanceData("Executed activateInstance method.");

        return response;
    }

    @Override
    protected void checkInstanceTask() {
        try {
            checkInstance();
        } catch (LicenseException error) {
            handleLicenseError(error, true);
        }
    }

    /**
     * Builds the request from the current record, attaches statistics when due, posts JSON, then
     * verifies and saves the response. Needs instanceData to be set.
     */
    private CheckInstanceResponse checkInstance() throws LicenseException {
        CheckInstanceRequest checkInstanceRequest = instanceData.createCheckInstanceRequest();

        // Example with the 12-hour default: the first call only records the time, and a call 13
        // hours later attaches statistics and resets it. Without a statistics service the time
        // never advances, so each later check tries again and does nothing.
        if (lastStatsReportTs != null) {
            if (System.currentTimeMillis() - lastStatsReportTs >= TimeUnit.SECONDS.toMillis(instanceStatsReportPeriodSeconds)) {
                try {
                    licenseStatisticsService.ifPresent(licenseStatisticsService -> {
                        checkInstanceRequest.setStatistics(licenseStatisticsService.getCurrentStatistics());
                        // Reset only after statistics were obtained, so a failure in
                        // getCurrentStatistics is retried on the next check.
                        lastStatsReportTs = System.currentTimeMillis();
                    });
                } catch (Exception e) {
                    log.error("Failed to get instance statistics", e);
                }
            }
        } else {
            lastStatsReportTs = System.currentTimeMillis();
        }

        ResponseEntity<CheckInstanceResponse> responseEntity;

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            responseEntity = restTemplate.postForEntity(licenseServerEndpoint + "/api/license/checkInstance",
                    new HttpEntity<>(checkInstanceRequest, headers),
                    CheckInstanceResponse.class
            );
        } catch (Exception exception) {
            LicenseException le = toLicenseException(exception);
            // Only connection errors bump the retry count and rewrite the file; no new response is
            // stored on this path.
            if (LicenseErrorCode.CONNECTION_ERROR.equals(le.getErrorCode())) {
                instanceData.incRetryAttempt();
                persistInstanceData();
            }
            throw le;
        }

        CheckInstanceResponse response = responseEntity.getBody();

        persistInstanceData(response);

        logInstanceData("Executed checkInstance method.");

        return response;

    }

    /**
     * The signature is checked before the record is touched, so an unverified response never
     * reaches memory or disk; a failure is reported as INVALID_LICENSE_SECRET. A null record means
     * activation, so a new one is built from the secret, release date and response; otherwise the
     * existing record is updated.
     */
    private void persistInstanceData(CheckInstanceResponse response) throws LicenseException {
        try {
            SignatureUtil.verify(publicKey, response);
        } catch (Exception e) {
            throw new LicenseException("Failed to persist instance data!", LicenseErrorCode.INVALID_LICENSE_SECRET, e);
        }
        if (instanceData == null) {
            this.instanceData = new InstanceData(licenseSecret, releaseDate, response);
        } else {
            this.instanceData.update(response);
        }
        persistInstanceData();
    }

    /**
     * Overwrites the whole file with Base64 of the JSON record, the format
     * readInstanceDataOrActivate reads back; any failure becomes a GENERAL_ERROR LicenseException.
     */
    private void persistInstanceData() {
        try {
            byte[] instanceDataBytes = new ObjectMapper().writeValueAsBytes(instanceData);
            byte[] encoded = Base64.getEncoder().encode(instanceDataBytes);
            Path path = FileSystems.getDefault().getPath(licenseDataFilePath);
            Files.write(path, encoded);
        } catch (Exception e) {
            throw new LicenseException("Failed to persist instance data into: \"" + licenseDataFilePath + "\"!", LicenseErrorCode.GENERAL_ERROR, e);
        }
    }

    /**
     * Needs a non-null record; a plan data serialisation failure is logged, not thrown.
     */
    private void logInstanceData(String message) {
        log.info(message);
        log.info("instanceId: [{}]", instanceData.getInstanceId());
        try {
            String planDataJson = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(instanceData.getPlanData());
            log.info("planData: {}", planDataJson);
        } catch (Exception e) {
            log.error("Failed to serialize PlanData object!", e);
        }
    }

    /**
     * Every error is critical except a connection error while a record exists whose timestamp is
     * younger than offlineTimeoutMs. Example with the 3-day default: a timestamp two days old
     * gives non-critical, and three or more days gives critical. The result is stored on the
     * exception and read back through isCritical.
     */
    private void checkIsCritical(LicenseException error) {
        boolean isCritical = true;
        if (error.getErrorCode() == LicenseErrorCode.CONNECTION_ERROR && instanceData != null) {
            if (System.currentTimeMillis() - instanceData.getTs() >= offlineTimeoutMs) {
                log.error("Unable to connect to EvriRen License Server within allowed offline timeout!");
            } else {
                isCritical = false;
            }
        }
        error.setIsCritical(isCritical);
    }

    /**
     * GENERAL_ERROR also logs the stack trace. Classification runs before the listener, so the
     * listener sees the final critical flag; init passes false and decides from that flag itself.
     */
    private void handleLicenseError(LicenseException error, boolean callListener) {
        log.error("License Error: {}({}) - {}", error.getErrorCode(), error.getErrorCode().getErrorCode(), error.getMessage());
        if (error.getErrorCode() == LicenseErrorCode.GENERAL_ERROR) {
            log.error("General Error occurred!", error);
        }
        checkIsCritical(error);
        if (callListener) {
            listener.onError(error);
        }
    }

}
