/*
 * Callback that receives license errors raised by the periodic instance check.
 */
package org.evriren.license.client;

import org.evriren.license.shared.exception.LicenseException;

public interface TbLicenseClientListener {

    void onError(LicenseException error);

}
