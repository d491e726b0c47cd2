package org.evriren.license.shared;

import lombok.Data;

/**
 * The licence server's answer to an activation or check, signed over all other fields.
 */
@Data
public class CheckInstanceResponse {

    private String instanceId;
    private PlanData planData;
    private long ts;
    private byte[] encodedPart;
    private byte[] signature;

}
