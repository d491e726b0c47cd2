package org.evriren.license.shared.exception;

/**
 * A licence failure with its code. Whether it is critical is decided by the client that reports it.
 */
public class LicenseException extends RuntimeException {

    private final LicenseErrorCode errorCode;
    private boolean critical;

    public LicenseException(String message, LicenseErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public LicenseException(String message, LicenseErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public LicenseErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setIsCritical(boolean critical) {
        this.critical = critical;
    }

}
