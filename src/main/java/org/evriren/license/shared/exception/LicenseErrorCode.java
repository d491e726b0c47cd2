/*
 * Names licence failures, each numbered 1 to 10 in declaration order. getErrorCode returns the
 * number, while JSON error bodies carry the constant's name.
 */
package org.evriren.license.shared.exception;

public enum LicenseErrorCode {

    GENERAL_ERROR(1),
    CONNECTION_ERROR(2),
    INVALID_SERVER_CERTIFICATE(3),
    INVALID_LICENSE_SECRET(4),
    INVALID_OFFLINE_LICENSE_DATA_CHECK(5),
    CLUSTER_ID_NOT_FOUND(6),
    INVALID_CLUSTER_ID_CHECK(7),
    ACTIVE_INSTANCES_CAPACITY_EXCEEDED(8),
    INSTANCE_REGISTRY_NOT_FOUND(9),
    UNSUPPORTED_SOFTWARE_VERSION(10);

    private final int errorCode;

    LicenseErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
