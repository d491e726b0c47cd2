/*
 * Supplies current instance statistics, which the license client attaches to periodic check
 * requests.
 */
package org.evriren.license.client;

import org.evriren.license.shared.TbInstanceStatistics;

public interface TbLicenseStatisticsService {

    TbInstanceStatistics getCurrentStatistics();

}
