/*
 * Carries the fields of an instance check; Lombok @Data generates its accessors, equals, hashCode
 * and toString.
 */
package org.evriren.license.shared;

import lombok.Data;

@Data
public class CheckInstanceRequest {

    private String instanceId;
    private long softwareReleaseDate;
    private byte[] encodedPart;
    private int retryAttempt;
    private TbInstanceStatistics statistics;

}
