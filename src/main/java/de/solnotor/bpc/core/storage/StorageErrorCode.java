package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.ErrorCode;

/**
 * The error codes of the storage service, with the HTTP statuses the storage endpoints document.
 */
public enum StorageErrorCode implements ErrorCode {
    STORE_CREATION_FAILED(500),
    STORE_ITEM_ACCESS_DENIED(403),
    /**
     * A missing mandatory field reports 406; the statuses here are what getHttpStatus returns.
     */
    STORE_ITEM_MANDATORY_FIELD_MISSING(406),
    STORE_ITEM_NOT_FOUND(404);

    private final int httpStatus;

    StorageErrorCode(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public int getHttpStatus() {
        return httpStatus;
    }
}
