package org.evriren.license.shared.exception;

import lombok.Data;

/**
 * The JSON error body a licence server sends with a client error.
 */
@Data
public class LicenseErrorResponse {

    private String message;
    private LicenseErrorCode errorCode;

    public LicenseException toLicenseException() {
        return new LicenseException(message, errorCode);
    }

}
