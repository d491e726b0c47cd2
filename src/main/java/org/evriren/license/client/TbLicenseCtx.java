/*
 * Contract for saving, finding and deleting instance registry records by service id, plus the
 * current service and cluster identity and a service availability check.
 */
package org.evriren.license.client;

import java.util.List;
import java.util.UUID;

public interface TbLicenseCtx {

    InstanceRegistry save(InstanceRegistry instanceRegistry);

    InstanceRegistry findByServiceId(String serviceId);

    List<InstanceRegistry> findAll();

    void deleteByServiceId(String serviceId);

    String getServiceId();

    UUID getClusterId();

    boolean isServiceAvailable(String serviceId);

}
