package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

/**
 * OpenSearch operations done on behalf of a user.
 */
public interface ExtOpenSearchService {

    /**
     * The session names the user the deletion is done for.
     */
    void deleteIndex(String indexName, UserSession userSession) throws OpenSearchRelatedException;
}
