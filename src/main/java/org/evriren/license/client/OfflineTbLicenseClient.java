/*
 * Builds an offline license client from a Base64-encoded JSON license, checks it at startup and
 * answers plan queries from the decoded data. The constructor decodes the license and creates the
 * update service. init then verifies the signature, matches a SHA-3 hash of the context's cluster
 * id, compares the release date with the license end timestamp and, when required, claims a slot
 * for this service in the instance registry. Only after all of that does it start the update
 * service. checkInstanceTask re-reads the registry and reports critical errors through the
 * listener, and stop halts the parent before the update service.
 */
package org.evriren.license.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.evriren.license.shared.EncryptionUtil;
import org.evriren.license.shared.OfflineLicenseData;
import org.evriren.license.shared.PlanData;
import org.evriren.license.shared.PlanItem;
import org.evriren.license.shared.SubscriptionData;
import org.evriren.license.shared.exception.LicenseErrorCode;
import org.evriren.license.shared.exception.LicenseException;
import org.evriren.license.shared.signature.SignatureUtil;

@Slf4j
public class OfflineTbLicenseClient extends AbstractTbLicenseClient {

    /**
     * Shared mapper, used only to read the license JSON in the constructor.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static final String INSTANCE_REGISTRY_CORRUPTED_MSG = "Active instances capacity exceeded, instance registry corrupted!";
    public static final String ACTIVE_INSTANCES_CAPACITY_EXCEEDED_MSG = "Active instances capacity exceeded!";

    private final long releaseDate;
    private final String serviceId;

    private final OfflineLicenseData licenseData;
    private final TbLicenseCtx tbLicenseCtx;
    private final OfflineUpdateService updateService;

    @Builder
    public OfflineTbLicenseClient(TbLicenseCtx tbLicenseCtx, long releaseDate,
                                  TbLicenseClientListener listener, int instanceLicenseCheckPeriodSeconds,
                                  String encodedLicenseData, Boolean checkInstanceRequired) throws IOException {
        super(listener, instanceLicenseCheckPeriodSeconds, checkInstanceRequired);
        // Decoding happens before any field is set, so malformed Base64 (IllegalArgumentException)
        // or malformed JSON (IOException) stops construction outright.
        this.licenseData = OBJECT_MAPPER.readValue(Base64.getDecoder().decode(encodedLicenseData), OfflineLicenseData.class);
        this.tbLicenseCtx = tbLicenseCtx;
        this.releaseDate = releaseDate;
        this.serviceId = tbLicenseCtx.getServiceId();
        // Reads the field the parent constructor set rather than the raw argument, so the parent's
        // stored period drives the update schedule.
        this.updateService = new OfflineUpdateService(licenseData, this.instanceLicenseCheckPeriodSeconds);
    }

    @Override
    public void init() throws Exception {
        log.info("Initializing EvriRen License Client, Release Date [{}]", new SimpleDateFormat("yyyy-MM-dd").format(new Date(releaseDate)));
        super.init();

        try {
            SignatureUtil.verify(publicKey, licenseData);
        } catch (Exception e) {
            // Any verification failure, whatever its cause, surfaces as this one error code, and
            // the underlying exception is not attached.
            throw new LicenseException("Failed to verify Offline License Data!", LicenseErrorCode.INVALID_OFFLINE_LICENSE_DATA_CHECK);
        }
        UUID clusterId = tbLicenseCtx.getClusterId();
        if (clusterId == null) {
            throw new LicenseException("Cluster Id not found!", LicenseErrorCode.CLUSTER_ID_NOT_FOUND);
        } else {
            // The license holds only a hash of the cluster id, so the local id's string form is
            // hashed the same way and compared; a different cluster gives a different hash and
            // init fails.
            if (!licenseData.getClusterIdHash().equals(EncryptionUtil.getSha3Hash(clusterId.toString()))) {
                throw new LicenseException("Unknown cluster Id!", LicenseErrorCode.INVALID_CLUSTER_ID_CHECK);
            }
        }
        // checkEndTs reports through the listener instead of throwing, so init carries on even
        // when the release is too new for the license.
        checkEndTs();
        if (checkInstanceRequired) {
            List<InstanceRegistry> instances = tbLicenseCtx.findAll();
            long currentTs = System.currentTimeMillis();
            int instanceQuantity = licenseData.getInstanceQuantity();
            // init itself never saves past the limit, so a count above it is treated as a
            // corrupted registry rather than a full one.
            if (instances.size() > instanceQuantity) {
                throw new LicenseException(INSTANCE_REGISTRY_CORRUPTED_MSG, LicenseErrorCode.ACTIVE_INSTANCES_CAPACITY_EXCEEDED);
            }
            Optional<InstanceRegistry> currentInstanceRegistryOpt = instances.stream().filter(i -> i.getServiceId().equals(serviceId)).findFirst();
            // Only a new instance needs a free slot. With quantity 3, three rows and none for this
            // serviceId, cleanup runs; if this serviceId already has a row, that row is just
            // refreshed.
            if (currentInstanceRegistryOpt.isEmpty() && instances.size() == instanceQuantity) {
                // Frees slots by deleting rows whose service the context reports as unavailable;
                // this instance's own id is always skipped.
                instances.stream()
                        .map(InstanceRegistry::getServiceId)
                        .filter(id -> !id.equals(serviceId))
                        .filter(id -> !tbLicenseCtx.isServiceAvailable(id))
                        .forEach(tbLicenseCtx::deleteByServiceId);
                // Re-reads after the deletions; if none were removed, the count still equals the
                // limit and init fails.
                instances = tbLicenseCtx.findAll();
                if (instances.size() == instanceQuantity) {
                    throw new LicenseException(ACTIVE_INSTANCES_CAPACITY_EXCEEDED_MSG, LicenseErrorCode.ACTIVE_INSTANCES_CAPACITY_EXCEEDED);
                }
            }
            // An existing row is reused so its createdTime is kept; a new row gets currentTs as
            // both its created and last-activity time.
            InstanceRegistry instanceRegistry = currentInstanceRegistryOpt.orElseGet(() -> {
                InstanceRegistry newInstance = new InstanceRegistry();
                newInstance.setServiceId(serviceId);
                newInstance.setCreatedTime(currentTs);
                return newInstance;
            });
            instanceRegistry.setLastActivityTs(currentTs);
            tbLicenseCtx.save(instanceRegistry);
        }
        // Reporting starts only after every check passes; an exception above leaves it unstarted.
        updateService.init();
        log.info("Initialized EvriRen License Client with serviceId [{}]", serviceId);
    }

    @Override
    public void stop() {
        super.stop();
        updateService.stop();
    }

    @Override
    protected void checkInstanceTask() {
        List<InstanceRegistry> instances = tbLicenseCtx.findAll();
        // Same corruption rule as in init, but reported as a critical error through the listener
        // rather than thrown.
        if (instances.size() > licenseData.getInstanceQuantity()) {
            LicenseException error = new LicenseException(INSTANCE_REGISTRY_CORRUPTED_MSG, LicenseErrorCode.ACTIVE_INSTANCES_CAPACITY_EXCEEDED);
            error.setIsCritical(true);
            listener.onError(error);
        }
        // Fires when this serviceId has no row, for example after another instance's init deleted
        // it as unavailable.
        if (instances.stream().noneMatch(i -> i.getServiceId().equals(serviceId))) {
            LicenseException error = new LicenseException("The instance was removed from the registry!", LicenseErrorCode.INSTANCE_REGISTRY_NOT_FOUND);
            error.setIsCritical(true);
            listener.onError(error);
        }
    }

    @Override
    protected PlanItem getPlanItem(String key) {
        // Returns null for an unknown key, unlike getPlanItemOpt.
        return licenseData.getPlanData().get(key);
    }

    @Override
    protected Optional<PlanItem> getPlanItemOpt(String key) {
        return Optional.ofNullable(licenseData.getPlanData().get(key));
    }

    @Override
    public PlanData getPlanData() {
        return licenseData.getPlanData();
    }

    @Override
    public SubscriptionData getSubscriptionData() {
        // Offline data carries no subscription details, so each call returns a fresh, empty
        // object.
        return new SubscriptionData();
    }

    @Override
    public String getAiToken() {
        // There is no token in offline mode, so this is always null.
        return null;
    }

    /**
     * The licence data is fixed, so the release date stands as its timestamp.
     */
    @Override
    public long getDataTs() {
        return releaseDate;
    }

    @Override
    public String getLicenseServerEndpoint() {
        // Passes null, leaving the choice of URL entirely to the resolver.
        return TbLicenseClient.resolvePortalBaseUrl(null);
    }

    private void checkEndTs() {
        if (licenseData != null) {
            // The equal case passes: release date 1000 with end timestamp 1000 returns here, while
            // an end of 999 reports UNSUPPORTED_SOFTWARE_VERSION.
            if (releaseDate <= licenseData.getEndTs()) {
                return;
            }
        } else {
            return;
        }
        LicenseException error = new LicenseException("Instance software version is not supported by this license!", LicenseErrorCode.UNSUPPORTED_SOFTWARE_VERSION);
        error.setIsCritical(true);
        listener.onError(error);
    }
}
