/*
 * Holds the state of one licensed instance: the secret and release date fixed at creation, plus
 * the fields of the latest check-instance response. It builds the next check request from that
 * state and can rebuild the last response. A retry counter grows until a new response resets it.
 */
package org.evriren.license.client;

import lombok.Data;

import org.evriren.license.shared.CheckInstanceRequest;
import org.evriren.license.shared.CheckInstanceResponse;
import org.evriren.license.shared.PlanData;

@Data
public class InstanceData {

    private String licenseSecret;
    private long releaseDate;
    private String instanceId;
    private PlanData planData;
    private long ts;
    private byte[] encodedPart;
    private byte[] signature;

    private int retryAttempt;

    public InstanceData() {
    }

    public InstanceData(String licenseSecret, long releaseDate, CheckInstanceResponse response) {
        this.licenseSecret = licenseSecret;
        this.releaseDate = releaseDate;
        this.instanceId = response.getInstanceId();
        this.planData = response.getPlanData();
        this.ts = response.getTs();
        this.encodedPart = response.getEncodedPart();
        this.signature = response.getSignature();
        retryAttempt = 0;
    }

    /**
     * Only the response-derived fields are replaced; licenseSecret and releaseDate keep their
     * values.
     */
    public void update(CheckInstanceResponse response) {
        this.instanceId = response.getInstanceId();
        this.planData = response.getPlanData();
        this.ts = response.getTs();
        this.encodedPart = response.getEncodedPart();
        this.signature = response.getSignature();
        retryAttempt = 0;
    }

    /**
     * Only the instance id, release date, encoded part and retry count are sent; the signature,
     * plan data and secret stay local.
     */
    public CheckInstanceRequest createCheckInstanceRequest() {
        var checkInstanceRequest = new CheckInstanceRequest();
        checkInstanceRequest.setInstanceId(this.instanceId);
        checkInstanceRequest.setSoftwareReleaseDate(this.releaseDate);
        checkInstanceRequest.setEncodedPart(this.encodedPart);
        checkInstanceRequest.setRetryAttempt(this.retryAttempt);
        return checkInstanceRequest;
    }

    public CheckInstanceResponse toLastResponse() {
        var response = new CheckInstanceResponse();
        response.setInstanceId(this.instanceId);
        response.setPlanData(this.planData);
        response.setEncodedPart(this.encodedPart);
        response.setSignature(this.signature);
        response.setTs(this.ts);
        return response;
    }

    /**
     * The new count is sent by the next createCheckInstanceRequest call.
     */
    public void incRetryAttempt() {
        this.retryAttempt++;
    }

}
