package org.evriren.license.shared;

import java.util.UUID;

import lombok.Data;

/**
 * An offline licence, read from Base64 JSON and signed over all other fields.
 */
@Data
public class OfflineLicenseData {

    private UUID customerId;
    private UUID subscriptionId;
    private String customerTitle;
    private String clusterIdHash;
    private int instanceQuantity;
    private long endTs;
    private PlanData planData;
    private byte[] signature;

}
