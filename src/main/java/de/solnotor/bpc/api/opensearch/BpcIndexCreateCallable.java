package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Creates the index of a {@link BpcIndexState} when the state finds it missing.
 */
public interface BpcIndexCreateCallable {

    /**
     * @param oss OpenSearch service
     * @return Name of the created index
     */
    String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;
}
