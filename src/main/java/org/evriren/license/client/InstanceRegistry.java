/*
 * Holds a service id with its creation time and last activity time.
 */
package org.evriren.license.client;

import lombok.Data;

@Data
public class InstanceRegistry {

    private String serviceId;
    private long createdTime;
    private long lastActivityTs;

}
