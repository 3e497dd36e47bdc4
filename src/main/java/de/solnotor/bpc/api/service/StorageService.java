package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

/**
 * Reads and writes the items of a store (OpenSearch index "bpc-store-&lt;storeId&gt;"), checking the
 * read and write restrictions of the items against the user session.
 */
public interface StorageService {

    /**
     * @param query      simple query string, may be null
     * @param filter     filter as JSON, may be null
     * @param sort       "field|ASC" or "field|DESC", comma separated, may be null
     * @param timeZoneId time zone of date values in the filter
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filter, String sort, String timeZoneId, UserSession userSession) throws StoreNotFoundException, SystemException;

    /**
     * Throws StoreNotFoundException when no store has this id. Access is checked against the
     * item's restrictions and the session.
     */
    StoreItem getItem(String storeId, String itemId, UserSession userSession) throws StoreNotFoundException, SystemException;

    void createItem(String storeId, StoreItem storeItem, UserSession userSession) throws StoreNotFoundException, SystemException;

    /**
     * Updates the item if it exists, otherwise creates it.
     */
    void updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession) throws StoreNotFoundException, SystemException;

    void deleteItem(String storeId, String itemId, UserSession userSession) throws StoreNotFoundException, SystemException;
}
