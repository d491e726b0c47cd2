/*
 * Builds OfflineTbLicenseClient from Base64 JSON licences made inside the test. ListLicenseCtx
 * keeps the instance registry in the registry list field, which the test can change directly. The
 * listener adds every reported error to told. The first test expects init to reject a licence
 * whose signature was not made by the built-in key, and build to reject text that is not Base64.
 * The second test calls checkInstanceTask directly, without init, and expects critical errors sent
 * to the listener: INSTANCE_REGISTRY_NOT_FOUND for an empty registry, and
 * ACTIVE_INSTANCES_CAPACITY_EXCEEDED for two services against an instance quantity of 1.
 */
package org.evriren.license.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.evriren.license.shared.EncryptionUtil;
import org.evriren.license.shared.OfflineLicenseData;
import org.evriren.license.shared.PlanData;
import org.evriren.license.shared.PlanItem;
import org.evriren.license.shared.exception.LicenseErrorCode;
import org.evriren.license.shared.exception.LicenseException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OfflineTbLicenseClientTest {

    private static final String SERVICE_ID = "service-1";
    /**
     * Random on each class load; the licence's clusterIdHash is derived from this same value, so
     * the licence and ctx refer to one cluster.
     */
    private static final UUID CLUSTER_ID = UUID.randomUUID();

    /**
     * Instance fields: JUnit creates a new test instance for each test method, so each test starts
     * with both lists empty.
     */
    private final List<LicenseException> told = new ArrayList<>();
    /**
     * Shared with the inner ListLicenseCtx, which is a non-static class and so reads and writes
     * this list.
     */
    private final List<InstanceRegistry> registry = new ArrayList<>();

    @Test
    void licenseNotSignedByBuiltInKeyFailsInit() throws Exception {
        OfflineTbLicenseClient client = client(encodedLicense(new byte[256]), false);
        try {
            LicenseException error = assertThrows(LicenseException.class, client::init);
            assertEquals(LicenseErrorCode.INVALID_OFFLINE_LICENSE_DATA_CHECK, error.getErrorCode());
        } finally {
            client.stop();
        }
        // The exception comes from building the client, before any init.
        assertThrows(IllegalArgumentException.class, () -> client("not Base64!", false));
    }

    @Test
    void periodicCheckTellsListenerOfRegistryFaults() throws Exception {
        // checkInstanceRequired is null here, and init is never called; the task is run by hand.
        OfflineTbLicenseClient client = client(encodedLicense(null), null);

        // The registry is still empty, so this service's own entry is missing; the error reaches
        // the listener instead of being thrown.
        client.checkInstanceTask();
        assertEquals(1, told.size());
        assertEquals(LicenseErrorCode.INSTANCE_REGISTRY_NOT_FOUND, told.get(0).getErrorCode());
        assertTrue(told.get(0).isCritical());

        told.clear();
        // Two services against instanceQuantity 1. This service's entry now exists, so the test
        // expects only the capacity error.
        registry.add(entry(SERVICE_ID));
        registry.add(entry("service-2"));
        client.checkInstanceTask();
        assertEquals(1, told.size());
        assertEquals(LicenseErrorCode.ACTIVE_INSTANCES_CAPACITY_EXCEEDED, told.get(0).getErrorCode());
        assertTrue(told.get(0).isCritical());
    }

    /**
     * Boolean rather than boolean, so a test can pass null as well as true or false.
     */
    private OfflineTbLicenseClient client(String encodedLicense, Boolean checkInstanceRequired) throws Exception {
        return OfflineTbLicenseClient.builder()
                .tbLicenseCtx(new ListLicenseCtx())
                .releaseDate(System.currentTimeMillis())
                .listener(told::add)
                .encodedLicenseData(encodedLicense)
                .checkInstanceRequired(checkInstanceRequired)
                .build();
    }

    /**
     * signature may be null. The cluster hash is getSha3Hash of CLUSTER_ID's string form. Quantity
     * 1 means a second service exceeds it. endTs is Long.MAX_VALUE, so no millisecond time is past
     * it.
     */
    private static String encodedLicense(byte[] signature) throws Exception {
        PlanData planData = new PlanData();
        planData.put("maxdevices", new PlanItem(100L, "Maximum number of Devices"));
        OfflineLicenseData data = new OfflineLicenseData();
        data.setCustomerId(UUID.randomUUID());
        data.setSubscriptionId(UUID.randomUUID());
        data.setCustomerTitle("Customer");
        data.setClusterIdHash(EncryptionUtil.getSha3Hash(CLUSTER_ID.toString()));
        data.setInstanceQuantity(1);
        data.setEndTs(Long.MAX_VALUE);
        data.setPlanData(planData);
        data.setSignature(signature);
        // Plain ObjectMapper JSON, then Base64, the same encoding the client is given.
        return Base64.getEncoder().encodeToString(new ObjectMapper().writeValueAsBytes(data));
    }

    /**
     * Only the service id is set; the other fields are left at their defaults.
     */
    private static InstanceRegistry entry(String serviceId) {
        InstanceRegistry entry = new InstanceRegistry();
        entry.setServiceId(serviceId);
        return entry;
    }

    private class ListLicenseCtx implements TbLicenseCtx {

        @Override
        public InstanceRegistry save(InstanceRegistry instanceRegistry) {
            // Deleting first makes save replace an entry rather than add a duplicate for the same
            // service.
            deleteByServiceId(instanceRegistry.getServiceId());
            registry.add(instanceRegistry);
            return instanceRegistry;
        }

        @Override
        public InstanceRegistry findByServiceId(String serviceId) {
            // Returns null when no entry matches; an entry with a null service id would throw
            // NullPointerException here.
            return registry.stream().filter(i -> i.getServiceId().equals(serviceId)).findFirst().orElse(null);
        }

        @Override
        public List<InstanceRegistry> findAll() {
            // Returns a copy, so callers can't change the test's list through it.
            return new ArrayList<>(registry);
        }

        @Override
        public void deleteByServiceId(String serviceId) {
            registry.removeIf(i -> i.getServiceId().equals(serviceId));
        }

        @Override
        public String getServiceId() {
            return SERVICE_ID;
        }

        @Override
        public UUID getClusterId() {
            return CLUSTER_ID;
        }

        @Override
        public boolean isServiceAvailable(String serviceId) {
            // A service counts as available exactly when an entry for it exists.
            return findByServiceId(serviceId) != null;
        }
    }

}
