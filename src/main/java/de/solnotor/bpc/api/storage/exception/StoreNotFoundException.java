package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when there is no store with the requested ID.
 */
public class StoreNotFoundException extends SystemException {
    public StoreNotFoundException(String storeId) {
        // The ${storeId} placeholder matches the details key of the same name.
        super(BpcErrorCode.STORE_NOT_FOUND, "Store '${storeId}' not found.", MapUtil.mapOf("storeId", storeId));
    }
}
